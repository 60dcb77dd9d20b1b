// A chamber holding up to 6 Tiles.
// A Board linked to four chambers resolves landing balls and matches across all of them.
public final class Board
{
	// Four chambers this board manages
	public Board[] neighbors;

	public Board parent;

	// Occupied ball types in each of the 6 slots (-1 = empty)
	private int[] types;

	// Tile objects placed in each slot
	Tile[] pieces;

	// Number of balls currently in this chamber (0-6)
	private int count;

	boolean dirty;

	// Type of a ball that reached a full chamber, and a type to clear everywhere (-1 = none)
	private int pendingType;
	private int pendingKind;

	// The full chamber that the pendingType ball reached
	private Board pendingChamber;

	// Pixel bounding box [left, top, right, bottom] used for ball-landing detection
	private int[] bounds;

	// Removal marks: -1 = keep, 1 = remove
	private int[] marks;

	// Unused lookup tables
	static {
		int[] colors = {0xFF, 0x00, 0xFFFF00, 0xFF0000, 0xFF00, 0xFFACE7};
		int[][] areas = {
			{0x63, 0x87, 0x2F, 0x32},
			{0x65, 0x92, 0x29, 0x29},
			{0x66, 0x89, 0x29, 0x29},
			{0x74, 0x97, 0x29, 0x29},
			{0x63, 0x92, 0x29, 0x29},
			{0x6A, 0x8B, 0x29, 0x29},
			{0x68, 0x89, 0x29, 0x29},
			{0x68, 0x99, 0x29, 0x29},
			{0x85, 0x90, 0x29, 0x29}
		};
	}

	// Initialize empty chamber with 6 empty slots and no neighbors linked yet
	public Board()
	{
		this.bounds = new int[4];
		// Slots fill from 0 without gaps: slots 0 to count-1 hold balls, and removal shifts later
		// slots down. Run detection relies on this when it reads slot - 1.
		this.types  = new int[6];
		this.marks  = new int[6];
		this.pieces = new Tile[6];
		for (int i = 0; i < 6; i++)
		{
			this.types[i] = -1;
			this.marks[i] = -1;
		}
		// These stay null until link is called, and resolve dereferences all four.
		this.neighbors = new Board[4];
		this.pendingType = -1;
		this.pendingKind = -1;
	}

	// Link the four chambers
	public final void link(Board top, Board right, Board bottom, Board left)
	{
		this.neighbors[0] = top;
		this.neighbors[1] = right;
		this.neighbors[2] = bottom;
		this.neighbors[3] = left;
	}

	private void place(Board chamber, int tileIndex)
	{
		// If chamber is empty and the ball is of type 16, 17 or 15, just remove it
		if (chamber.count == 0 &&
		    (GameCanvas.balls[tileIndex].type == 16 || GameCanvas.balls[tileIndex].type == 17 || GameCanvas.balls[tileIndex].type == 15))
		{
			// This check runs first so a type 17 ball never reads types[count - 1] with count 0.
			GameCanvas.removeBall(tileIndex);
			return;
		}

		// Chamber has space: place the ball
		if (chamber.count < 6)
		{
			// A type 17 ball is not stored and falls through to removeBall. A type 15 ball is
			// stored like an ordinary one, and resolve sets off its effect from the slot.
			if (GameCanvas.balls[tileIndex].type == 17)
			{
				// Type 17: the chamber's last ball type becomes the type to clear
				this.pendingKind = chamber.types[chamber.count - 1];
			}
			else
			{
				chamber.types[chamber.count] = GameCanvas.balls[tileIndex].type;
				chamber.pieces[chamber.count] = GameCanvas.balls[tileIndex];
				// A claimed value of 1 stops resolve from handing the ball over again. The ball is
				// not passed to removeBall until its slot is cleared.
				GameCanvas.balls[tileIndex].claimed = 1;

				// Remember the ball for slots whose column color is one of these
				if (GameCanvas.columnColors[chamber.count] == 0x68738A ||
				    GameCanvas.columnColors[chamber.count] == 0x979FB4)
				{
					GameCanvas.columnBalls[chamber.count] = GameCanvas.balls[tileIndex];
				}

				chamber.count++;
				return;
			}
		}
		else
		{
			// Chamber is full: keep the type for the match check against the tail ball
			this.pendingType = GameCanvas.balls[tileIndex].type;
			this.pendingChamber = chamber;

			// pendingType and pendingKind live on the board running resolve, not on the chamber,
			// and resolve clears both when it ends.
			if (this.pendingType == 17)
				this.pendingKind = chamber.types[chamber.count - 1];

			// Which flag is raised depends on the current stage entry
			if (GameCanvas.stageGrid[GameCanvas.cursorPos >> 8][GameCanvas.cursorPos & 0xF][2] == 3)
				GameCanvas.stageCleared = true;
			else
				GameCanvas.canRetry = true;
		}

		GameCanvas.removeBall(tileIndex);
	}

	// Recomputes the chamber bounds, hands every unclaimed ball lying inside its target chamber
	// over to that chamber, then marks runs and special balls for removal and removes them.
	public final void resolve()
	{
		// Track the smallest and largest column count across all chambers
		Board board = this;
		// previousSmallestCount keeps the previous smallest count so that a change can flag the
		// backdrop, and largestChamberCount is only ever raised here. Example: counts 3, 5, 2, 4
		// give smallestChamberCount 2 and largestChamberCount at least 5.
		GameCanvas.previousSmallestCount = GameCanvas.smallestChamberCount;
		GameCanvas.smallestChamberCount = 6;
		for (int dir = 0; dir < 4; dir++)
		{
			if (board.neighbors[dir].count > GameCanvas.largestChamberCount)   GameCanvas.largestChamberCount = board.neighbors[dir].count;
			if (board.neighbors[dir].count < GameCanvas.smallestChamberCount) GameCanvas.smallestChamberCount = board.neighbors[dir].count;
		}
		if (GameCanvas.previousSmallestCount != GameCanvas.smallestChamberCount)
			GameCanvas.backdropDirty = true;

		// Own bounds from the largest chamber count
		board.bounds[0] = 160 - (GameCanvas.largestChamberCount + 2) * 26 / 2;
		board.bounds[1] = 160 - (GameCanvas.largestChamberCount + 2) * 26 / 2;
		board.bounds[2] = 160 + (GameCanvas.largestChamberCount + 2) * 26 / 2;
		board.bounds[3] = 160 + (GameCanvas.largestChamberCount + 2) * 26 / 2;

		// Each chamber's bounds from its own count
		for (int dir = 0; dir < 4; dir++)
		{
			if (dir == 0 || dir == 1)
			{
				// This is a square of (count + 1) * 26 around (160, 120), so even an empty chamber
				// has a 13-pixel half-width. Count 2 gives [121, 81, 199, 159].
				board.neighbors[dir].bounds[0] = 160 - (board.neighbors[dir].count + 1) * 26 / 2;
				board.neighbors[dir].bounds[1] = 120 - (board.neighbors[dir].count + 1) * 26 / 2;
				board.neighbors[dir].bounds[2] = 160 + (board.neighbors[dir].count + 1) * 26 / 2;
				board.neighbors[dir].bounds[3] = 120 + (board.neighbors[dir].count + 1) * 26 / 2;
			}
			else
			{
				board.neighbors[dir].bounds[0] = 160 - (board.neighbors[dir].count + 1) * 26 / 2;
				// Chambers 2 and 3 use 18 pixels per ball vertically, shifted up 8 or down 2.
				// Count 2 in chamber 2 gives top 85 and bottom 139.
				board.neighbors[dir].bounds[1] = (dir == 2 ? -8 : 2) + 120 - (board.neighbors[dir].count + 1) * 18 / 2;
				board.neighbors[dir].bounds[2] = 160 + (board.neighbors[dir].count + 1) * 26 / 2;
				board.neighbors[dir].bounds[3] = (dir == 2 ? -8 : 2) + 120 + (board.neighbors[dir].count + 1) * 18 / 2;
			}
		}

		// For every ball not yet claimed by a chamber, check if it lies inside its target chamber
		int ballIndex = GameCanvas.firstBallIndex;
		// Walks the live-ball list through ballNextIndex until it reaches -1.
		while (ballIndex != -1)
		{
			if (GameCanvas.balls[ballIndex] != null && GameCanvas.balls[ballIndex].claimed == 0)
			{
				Tile tile = GameCanvas.balls[ballIndex];
				// The bounds test is strict, so a ball exactly on an edge is outside, and a
				// ball whose chamber is outside 0-3 never lands.
				int x = tile.x >> 8;
				int y = tile.y >> 8;

				boolean inside = false;
				int chamber;
				if ((chamber = tile.chamber) == 0)
					inside = x > board.neighbors[0].bounds[0] && x < board.neighbors[0].bounds[2] &&
					         y > board.neighbors[0].bounds[1] && y < board.neighbors[0].bounds[3];
				else if (chamber == 1)
					inside = x > board.neighbors[1].bounds[0] && x < board.neighbors[1].bounds[2] &&
					         y > board.neighbors[1].bounds[1] && y < board.neighbors[1].bounds[3];
				else if (chamber == 2)
					inside = x > board.neighbors[2].bounds[0] && x < board.neighbors[2].bounds[2] &&
					         y > board.neighbors[2].bounds[1] && y < board.neighbors[2].bounds[3];
				else if (chamber == 3)
					inside = x > board.neighbors[3].bounds[0] && x < board.neighbors[3].bounds[2] &&
					         y > board.neighbors[3].bounds[1] && y < board.neighbors[3].bounds[3];

				if (inside)
				{
					GameCanvas.soundStep = GameCanvas.stateTimer;
					GameCanvas.playMusic(1, 1);

					// Route the ball to the chamber it heads for
					if (GameCanvas.balls[ballIndex].chamber == 0)
						place(board.neighbors[0], ballIndex);
					else if (GameCanvas.balls[ballIndex].chamber == 1)
						place(board.neighbors[1], ballIndex);
					else if (GameCanvas.balls[ballIndex].chamber == 2)
						place(board.neighbors[2], ballIndex);
					else if (GameCanvas.balls[ballIndex].chamber == 3)
						place(board.neighbors[3], ballIndex);
				}
			}
			// place may already have removed this ball by the time its next index is read.
			ballIndex = GameCanvas.ballNextIndex[ballIndex];
		}

		// Match detection across all four chambers
		int length = 0;
		// -2 means no run has started. -1 marks empty slots, and the color != -1 check keeps those
		// from forming runs.
		int color = -2;
		int bonusScore = 0;

		// Key 0x100000 pressed: mark the first slot of every chamber and use up one bomb
		if (GameCanvas.isKeyPressed(0x100000) &&
		    GameCanvas.bombCount > 0 &&
		    GameCanvas.stateTimer > 10)
		{
			// This needs bombCount above 0 and stateTimer above 10. Each use spends one bomb,
			// and bombUseCycle cycles from 0 to 4.
			board.neighbors[0].marks[0] = 1;
			board.neighbors[1].marks[0] = 1;
			board.neighbors[2].marks[0] = 1;
			board.neighbors[3].marks[0] = 1;
			GameCanvas.playMusic(3, 1);
			GameCanvas.shakeActive = true;
			GameCanvas.shakeAmount = 3;
			GameCanvas.shakeAxis = GameCanvas.randomInt(0, 1);

			GameCanvas.bombUseCycle++;
			if (GameCanvas.bombUseCycle >= 5)
				GameCanvas.bombUseCycle = 0;

			GameCanvas.effectSprite.finished = false;
			GameCanvas.bombCount--;
			if (GameCanvas.bombCount < 0)
				GameCanvas.bombCount = 0;
		}

		for (int dir = 0; dir < 4; dir++)
		{
			for (int slot = 0; slot < 6; slot++)
			{
				// A pendingType ball counts at slot 5 of the full chamber it reached only.
				if ((board.neighbors[dir].pieces[slot] != null && board.neighbors[dir].pieces[slot].type == 16) ||
				    (slot == 5 && board.pendingType == 16 && board.neighbors[dir] == board.pendingChamber))
				{
					// Type 16: mark it and the previous slot for removal
					board.neighbors[dir].marks[slot] = 1;
					if (board.pendingType != 16)
						board.neighbors[dir].marks[slot - 1] = 1;
					GameCanvas.ballLimit--;
				}
				else if ((board.neighbors[dir].pieces[slot] != null && board.neighbors[dir].pieces[slot].type == 15) ||
				         (slot == 5 && board.pendingType == 15))
				{
					// Type 15: mark the first slot of every chamber
					board.neighbors[0].marks[0] = 1;
					board.neighbors[1].marks[0] = 1;
					board.neighbors[2].marks[0] = 1;
					board.neighbors[3].marks[0] = 1;

					if (board.pendingType != 15)
						board.neighbors[dir].marks[slot] = 1;
				}
				else if ((board.neighbors[dir].pieces[slot] != null &&
				          board.neighbors[dir].pieces[slot].type == board.pendingKind) &&
				         board.pendingKind != -1)
				{
					// Ball of the type chosen by a type 17 ball
					board.neighbors[dir].marks[slot] = 1;
				}
				else if (color != -1 &&
				         color == board.neighbors[dir].types[slot] &&
				         board.neighbors[dir].pieces[slot] != null &&
				         slot > 0 &&
				         board.neighbors[dir].pieces[slot - 1].type == board.neighbors[dir].pieces[slot].type)
				{
					// Same type as the previous slot: the run grows
					length++;
				}
				else
				{
					// Run broken: start a new one from this slot
					color = board.neighbors[dir].types[slot];
					// length counts the balls after the first one. The slot > 0 check keeps a run
					// from carrying over from the previous chamber's slot 5.
					length = 0;
				}

				// A run matches once it holds runTailLength + 1 equal balls. With runTailLength 2,
				// slots slot, slot-1 and slot-2 are marked.
				if (length == GameCanvas.runTailLength)
				{
					// Run long enough: mark its slots
					for (int k = 0; k <= GameCanvas.runTailLength; k++)
					{
						board.neighbors[dir].marks[slot - k] = 1;
						bonusScore++;
					}

					// Mark every ball of the same type in the counted slots of all chambers
					for (int col = 0; col < 4; col++)
					{
						// Only rows below smallestChamberCount are scanned, so type matches cover
						// only the slots every chamber has filled.
						for (int row = 0; row < GameCanvas.smallestChamberCount; row++)
						{
							if (board.neighbors[col].pieces[row] != null &&
							    board.neighbors[col].pieces[row].type == board.neighbors[dir].pieces[slot].type)
							{
								board.neighbors[col].marks[row] = 1;
								bonusScore++;
							}
						}
					}

					length = 1;
					color = -2;
				}
				else if (slot == 5 && length == 1 && board.pendingType == color &&
				         board.neighbors[dir] == board.pendingChamber)
				{
					// Ball that reached a full chamber completes the run at the last two slots
					GameCanvas.canRetry = false;
					// cursorPos holds the row from bit 8 up and the column in its low 4 bits, so
					// 0x0203 selects stageGrid[2][3].
					if (GameCanvas.stageGrid[GameCanvas.cursorPos >> 8][GameCanvas.cursorPos & 0xF][2] == 3)
						GameCanvas.stageCleared = false;

					board.neighbors[dir].marks[slot] = 1;
					board.neighbors[dir].marks[slot - 1] = 1;

					// Mark every ball of the same type in the counted slots of all chambers
					for (int col = 0; col < 4; col++)
					{
						for (int row = 0; row < GameCanvas.smallestChamberCount; row++)
						{
							if (board.neighbors[col].pieces[row] != null &&
							    board.neighbors[col].pieces[row].type == board.neighbors[dir].pieces[slot].type)
							{
								board.neighbors[col].marks[row] = 1;
								bonusScore++;
							}
						}
					}
				}
				else if (board.pendingType != -1)
				{
					// While a pending ball exists, each slot that completes no run lowers
					// ballLimit.
					GameCanvas.ballLimit--;
				}
			}
		}

		if (bonusScore != 0)
		{
			GameCanvas.bonusScore = bonusScore;
			GameCanvas.lastBonusFrame = GameCanvas.stateTimer;
		}

		// Pending values last for one resolve only.
		board.pendingType = -1;
		board.pendingKind = -1;
		GameCanvas.chainCount = 0;

		// An exception stops removal where it occurs, and marks not yet reached stay set for the
		// next resolve.
		try
		{
			int i = 0;

			// Remove all marked slots across every chamber and shift remaining balls left
			for (int dir = 0; dir < 4; dir++)
			{
				// Walking k downward means each shift moves only slots already visited, so lower
				// indices still name their original balls.
				for (int k = 5; k >= 0; k--)
				{
					if (board.neighbors[dir].marks[k] == 1)
					{
						board.neighbors[dir].types[k] = -1;
						board.neighbors[dir].marks[k] = -1;

						// A marked slot with no piece, or whose piece has poolIndex -1, is only
						// reset, not shifted or counted.
						if (board.neighbors[dir].pieces[k] != null &&
						    board.neighbors[dir].pieces[k].poolIndex != -1)
						{
							i++;
							GameCanvas.removeBall(board.neighbors[dir].pieces[k].poolIndex);

							// Shift remaining balls left to fill the gap
							for (int b = k + 1; b < 6; b++)
							{
								board.neighbors[dir].types[b - 1] = board.neighbors[dir].types[b];
								board.neighbors[dir].marks[b - 1] = board.neighbors[dir].marks[b];
								board.neighbors[dir].pieces[b - 1] = board.neighbors[dir].pieces[b];
							}
							board.neighbors[dir].pieces[5] = null;

							board.neighbors[dir].count--;
							if (board.neighbors[dir].count < 0)
								board.neighbors[dir].count = 0;

							// Count removals that follow within 36 ticks of the last one
							if (GameCanvas.lastBonusFrame != GameCanvas.stateTimer &&
							    GameCanvas.stateTimer - GameCanvas.lastBonusFrame < 36 ||
							    GameCanvas.bonusScore == 0)
							{
								GameCanvas.bonusScore++;
								GameCanvas.lastBonusFrame = GameCanvas.stateTimer;
							}
						}
					}
				}
			}

			if (i != 0)
			{
				// bonusScore ends as the number of balls removed in this pass; for example, 3
				// removals give 3.
				GameCanvas.bonusScore = i;
				GameCanvas.lastBonusFrame = GameCanvas.stateTimer;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
