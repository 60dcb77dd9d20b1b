import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TextLayout - 文本渲染工具。
 * 从自定义格式的 DataInputStream 解析
 * 条目表、字体度量标准（字符间距、行间距、空格宽度）
 * 和字符数据（字符 + 字节数组），
 * 然后用系统字体提供字符串渲染、行换行和文本宽度测量。
 */
public final class TextLayout {
    // ── 字体度量标准（从数据流读取）──────────────────────────────
    private int lineHeight;     // 行高（像素）
    private int charSpacing;   // 字符间间距（像素）
    private int rowSpacing;    // 行间距（像素）
    private int spaceWidth;    // 空格字符宽度（像素）

    // ── 条目表（从数据流读取）────
    private int entryCount;    // 条目数量
    private short[][] entries; // 条目，每条 6 个字段

    // ── 字符集和字符数据 ────────────────────────────
    private int charCount;     // 字符条目数量
    private char[] chars;      // 每个条目的字符
    private byte[][] charData; // 每个条目的原始字节

    /**
     * 构造函数供子类使用，跳过数据流加载。
     */
    protected TextLayout() {
    }

    /**
     * 从 DataInputStream 构造 TextLayout，解析条目表、字体度量标准和
     * 字符数据，随后用剩余字节创建图像（结果未保存）。
     *
     * @param dis          数据输入流，结束时关闭
     * @param headerOffset 读取剩余图像数据时使用的缓冲区大小（字节）
     */
    public TextLayout(DataInputStream dis, int headerOffset) {
        // Any exception while parsing is printed and swallowed, so every field read after the
        // failing point keeps its default of zero or null.
        try {
            // ── 1. 跳过首字节 ────────────────────────────
            dis.readByte();

            // ── 2. 读取条目数量并加载（每条 6 个字段）
            entryCount = dis.readUnsignedByte();
            // The entry count is one unsigned byte, so there are 0..255 entries. Fields 0..3 of
            // each entry are unsigned (0..255) and fields 4..5 are signed (-128..127).
            entries = new short[entryCount][6];
            for (int i = 0; i < entryCount; i++) {
                entries[i][0] = (short) dis.readUnsignedByte();
                entries[i][1] = (short) dis.readUnsignedByte();
                entries[i][2] = (short) dis.readUnsignedByte();
                entries[i][3] = (short) dis.readUnsignedByte();
                entries[i][4] = dis.readByte();                 // 有符号
                entries[i][5] = dis.readByte();                 // 有符号
            }

            // ── 3. 从数据流读取字体度量标准 ────────────────────────────────
            lineHeight  = dis.readUnsignedByte();
            // charSpacing is signed (-128..127), so a negative value pulls characters closer
            // together.
            charSpacing = dis.readByte();
            // The stored byte is offset by 7, so rowSpacing ranges from 7 to 262. This also keeps
            // lineHeight + rowSpacing above zero for the division in drawLines.
            rowSpacing  = dis.readUnsignedByte() + 7;
            spaceWidth  = dis.readUnsignedByte();

            // ── 4. 读取字符定义 ─────────────────────────────────────────────
            charCount = dis.readUnsignedByte();
            chars     = new char[charCount];
            charData  = new byte[charCount][];
            for (int i = 0; i < charCount; i++) {
                chars[i]         = dis.readChar();
                // Each character record is a two-byte char followed by a one-byte length, so one
                // record carries at most 255 data bytes.
                int dataLen      = dis.readUnsignedByte();
                charData[i]      = new byte[dataLen];
                for (int j = 0; j < dataLen; j++) {
                    charData[i][j] = (byte) dis.readUnsignedByte();
                }
            }

            // ── 5. 读取数据流剩余字节并创建图像 ──
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A single read takes at most headerOffset bytes, and only the bytes it returns are
            // passed to the image decoder.
            byte[] buf = new byte[headerOffset];
            int count = dis.read(buf);
            baos.write(buf, 0, count);
            byte[] imgBytes = baos.toByteArray();
            Image.createImage(imgBytes, 0, imgBytes.length);
            baos.close();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── 私有辅助方法 ────────────────────────────────────────────────

    /**
     * 返回单个字符的宽度。空格字符使用已解析的 spaceWidth；
     * 所有其他字符使用系统小号字体的字符宽度。
     */
    private int charWidth(char c) {
        // Measurement uses each glyph's own width from the small system font. Spaces use the
        // parsed spaceWidth instead.
        if (c == ' ') return spaceWidth;
        return Font.getFont(0, 0, 8).charWidth(c);
    }

    /**
     * 在指定位置以左上锚点（锚点：20）绘制单个字符。
     * 返回该字符自身的 advance 宽度。空格字符无任何可视输出，
     * 仅返回已解析的 spaceWidth。
     */
    private int drawChar(Graphics gc, char c, int x, int y) {
        if (c == ' ') return spaceWidth;
        // The glyph is drawn 10 px above y with a top-left anchor, in blue and in the small system
        // font.
        gc.setColor(0, 0, 255);
        gc.setFont(Font.getFont(0, 0, 8));
        // 20 = TOP (16) | LEFT (4)
        gc.drawChar(c, x, y - 10, 20);
        // The advance is the glyph's own width, the same that textWidth measures.
        return charWidth(c);
    }

    /**
     * 测量字符数组的像素宽度：首字符宽度，加上其后每个字符的
     * 宽度、字符间距和 2 像素。
     */
    public final int textWidth(char[] text) {
        // An empty array measures 0.
        if (text.length <= 0) return 0;
        int w = charWidth(text[0]);
        for (int i = 1; i < text.length; i++) {
            // Spacing plus 2 px is added only between characters. For example, three 6 px glyphs
            // with charSpacing 1 give 6 + (6+1+2)*2 = 24.
            w += charWidth(text[i]) + charSpacing + 2;
        }
        return w;
    }

    // ── 基本文本渲染 ──────────────────────────────────────────────────

    /**
     * 将字符串渲染到指定图形上下文，支持锚点对齐。
     * 每个字符通过 drawChar() 渲染。
     *
     * @param g      目标图形上下文
     * @param text   要渲染的字符串
     * @param x      目标 X 坐标
     * @param y      目标 Y 坐标
     * @param anchor 锚点标志：
     *               0x10 = Y 加一个行高，0x20 = Y 减一个行间距，2 = Y 加半个行高；
     *               8 = 右对齐，1 = 水平居中
     * @return 左对齐时为绘制推进的总宽度，否则为测量的文本宽度
     */
    public final int drawString(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();

        // 垂直偏移：根据锚点标志移动 Y
        if ((anchor & 0x10) != 0) {
            // Only the first vertical flag found in the order 0x10, 0x20, 0x02 applies.
            // Horizontally, 0x08 wins over 0x01.
            y += lineHeight;
        } else if ((anchor & 0x20) != 0) {
            y -= rowSpacing;
        } else if ((anchor & 0x02) != 0) {
            y += lineHeight / 2;
        }

        // totalW stays 0 for left alignment, and also for an empty or zero-width string, and that
        // selects the first loop below.
        int totalW = 0;

        // 水平锚点定位
        if ((anchor & 0x08) != 0) {
            // 右对齐：将起始 X 减去完整文本宽度
            totalW = textWidth(chars);
            x -= totalW;
        } else if ((anchor & 0x01) != 0) {
            // 水平居中
            totalW = textWidth(chars);
            x -= totalW / 2;
        }

        // 两个循环变体：totalW == 0 时累加绘制宽度；
        // 否则直接推进 X，返回值保持为测量宽度。
        if (totalW == 0) {
            for (int i = 0; i < chars.length; i++) {
                totalW += drawChar(g, chars[i], x + totalW, y);
                totalW += charSpacing;
            }
        } else {
            for (int i = 0; i < chars.length; i++) {
                // The returned value stays the measured width, not the sum of these advances.
                x += drawChar(g, chars[i], x, y) + charSpacing;
            }
        }

        return totalW;
    }

    /**
     * 对文本进行换行并渲染到给定尺寸的矩形框内。
     * 遍历每个字符累加像素宽度，在宽度达到框宽度、遇到换行符
     * 或到达文本末尾时结束一行。
     * <p>
     * 为每行创建 [startIndex, endIndex, pixelWidth] 元组，并通过 drawLines() 进行渲染。
     *
     * @param g      目标图形上下文
     * @param text   要换行的输入字符串
     * @param x      目标 X 坐标
     * @param y      目标 Y 坐标
     * @param width  框宽度
     * @param height 框高度
     * @param anchor 锚点标志
     * @return 已解析的行分解，每行为 [startIndex, endIndex, pixelWidth]
     */
    public final short[][] wrapText(Graphics g, String text, int x, int y,
                                   int width, int height, int anchor) {
        char[] chars = text.toCharArray();
        Vector lines = new Vector();
        int lineStart = 0;
        boolean atLineStart = true;
        // breakHint holds the index of the first ordinary character after a space or newline.
        int breakHint = 0;
        int lineWidth = 0;
        char lastBreakType = '0'; // '0' = 初始, 'C' = 普通字符, 'S' = 空格, 'N' = 换行

        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '\n':
                    lastBreakType = 'N';
                    break;

                case ' ':
                    // Spaces add width but never set lineStart, so leading spaces count toward the
                    // next line's width.
                    lineWidth += spaceWidth + charSpacing;
                    lastBreakType = 'S';
                    break;

                default:
                    if (atLineStart) {
                        lineStart = i;
                        atLineStart = false;
                    }
                    if (lastBreakType == 'S') {
                        breakHint = i;         // 空格后的字符作为断点
                    } else if (lastBreakType == 'N') {
                        breakHint = i;         // 换行后的字符作为断点
                    }
                    lineWidth += charWidth(chars[i]) + charSpacing;
                    lastBreakType = 'C';
                    break;
            }

            // 在文本末尾强制提交最后一行
            if (i == chars.length - 1) {
                // Marking the last index as a newline commits whatever remains as the final line.
                lastBreakType = 'N';
            }

            // ── 行完成：生成元组 [start, end, width] ──────────────
            if (lineWidth >= width || lastBreakType == 'N') {
                // A line is committed once the width reaches the box width, or on a newline. The
                // end index is inclusive and leaves out a newline that ends the line.
                int endIdx = i;                        // 行末字符下标（包含）
                int endWidth = lineWidth - charSpacing;

                // When no ordinary character has started the line, the tuple stays all zeros.
                // drawLines skips such rows but still moves down a row.
                short[] tuple = new short[3];
                if (!atLineStart) {
                    tuple[0] = (short) lineStart;
                    tuple[1] = (short) (chars[i] == '\n' ? i - 1 : endIdx);
                    tuple[2] = (short) endWidth;
                }
                lines.addElement(tuple);

                if (breakHint <= endIdx) {
                    atLineStart = true;
                } else {
                    // 从 breakHint 重新开始
                    lineStart = breakHint;
                    // When the break point lies past endIdx, the line restarts from breakHint and
                    // the width is reduced by spaceWidth for each index in between, less 2.
                    lineWidth -= (breakHint - endIdx) * spaceWidth - 2;
                }
                // This removes exactly the committed width. For example, lineWidth 50 with
                // charSpacing 1 gives endWidth 49, and 50 - 50 = 0.
                lineWidth -= endWidth + charSpacing;
            }
        }

        // 将 Vector 转换为 short[][] 数组
        short[][] result = new short[lines.size()][];
        Enumeration en = lines.elements();
        for (int i = 0; i < result.length; i++) {
            result[i] = (short[]) en.nextElement();
        }

        // ── 将结果渲染到像素 ──────────────────────────────────────────────
        drawLines(g, text, result, x, y, width, height, anchor);
        return result;
    }

    /**
     * 绘制 wrapText() 产生的各行：
     * 根据框高度、行高和间距计算可显示的行数，计算起始 Y，
     * 并根据锚点对每行文本进行对齐。
     *
     * @param g      目标图形上下文
     * @param text   包含所有行的原始源字符串
     * @param lines  wrapText() 产生的已解析行范围
     * @param x      目标 X 坐标
     * @param y      目标 Y 坐标
     * @param width  框宽度（用于水平对齐）
     * @param height 框高度（用于限制行数和垂直居中）
     * @param anchor 锚点标志，控制垂直和水平对齐
     * @return 传入的行范围数组
     */
    private short[][] drawLines(Graphics g, String text, short[][] lines,
                                 int x, int y, int width, int height, int anchor) {
        // Rows that fit: height 100, lineHeight 12, rowSpacing 8 gives 5. The count is at least 1,
        // then capped at lines.length, which can make it 0. A single row's block height leaves out
        // rowSpacing.
        int totalRows = height / (lineHeight + rowSpacing);
        if (totalRows <= 0) totalRows = 1;
        if (lines.length < totalRows) totalRows = lines.length;

        // 所有行共享的总块高度
        int blockHeight = totalRows == 1
                ? totalRows * lineHeight                              // 单行
                : totalRows * (rowSpacing + lineHeight);              // 多行块

        // ── 垂直锚点 ──────────────────────────────────────────────────────
        int baseline;
        // In the centred case, >> binds looser than -, so half the leftover height is added. For
        // example, height 100 and block 60 give +20.
        if ((anchor & 0x20) != 0) {
            // 底部对齐
            baseline = y - blockHeight;
        } else if ((anchor & 0x02) != 0) {
            // 垂直居中
            baseline = y + lineHeight + (height - blockHeight >> 1);
        } else {
            // 顶部对齐：向下偏移一个行高
            baseline = y + lineHeight;
        }

        // ── 水平锚点 ───────────────────────────────────────────────────
        int xBase;
        if ((anchor & 0x08) != 0) {
            // 右对齐
            xBase = x + width;
        } else if ((anchor & 0x01) != 0) {
            // 水平居中
            xBase = x + width / 2;
        } else {
            // 左对齐（或默认）
            xBase = x;
        }

        // ── 逐行渲染 ────────────────────────────────────────────────────
        for (int row = 0; row < totalRows; row++) {
            // Rows with zero width are blank; baseline still advances below.
            if (lines[row][2] != 0) {
                // 按对齐后的起始 X 逐字符渲染
                char[] rchars = text.toCharArray();
                short[] rlen = lines[row];
                int rx = xBase;
                if ((anchor & 0x08) != 0) {
                    rx -= rlen[2];
                } else if ((anchor & 0x01) != 0) {
                    rx -= rlen[2] / 2;
                }
                int ichar = rlen[0];

                // rlen[1] is inclusive, hence the + 1.
                while (ichar < rlen[1] + 1) {
                    rx += drawChar(g, rchars[ichar], rx, baseline);
                    rx += charSpacing;
                    ichar++;
                }
            }

            baseline = baseline + rowSpacing + lineHeight;
        }

        return lines;
    }

    /**
     * 返回行高。
     */
    public final int getLineHeight() {
        return lineHeight;
    }
}
