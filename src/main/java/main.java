/*
 * MIDlet entry point: onGS records the instance, then on first use creates the game canvas and
 * loads its resources, shows it, and starts a thread running the canvas. QuitApp tears the MIDlet
 * down through the static instance and clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import yzcg.CL;
import yzcg.Cgs;

public class main extends MIDlet implements CL{
    public static GameCanvas m_game=null;
    static main instance=null;

    protected void cgappstart(){
        if(m_game==null){
            m_game=new GameCanvas();
            GameCanvas.loadResources();
        }
        Display.getDisplay(instance).setCurrent(m_game);
        new Thread(m_game).start();
    }
    public void cgpau(){
    }
    public void cgdes(boolean unconditional){
        try{
            Thread.sleep(1000L);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
    }

    public static void QuitApp()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void cgconstart(){
        instance=this;
    }public main(){
        super();
        Cgs.cg(this,this,8,"shadow",true);
    }public void startApp(){
    }public void pauseApp(){
    }public void destroyApp(boolean unconditional){
        this.notifyDestroyed();
    }public void onGS(){
        // cgconstart must run first, because cgappstart passes instance to Display.getDisplay.
        cgconstart();
        cgappstart();
    }public void onEx(){
        this.destroyApp(false);
        this.notifyDestroyed();
    }public main(int th){
        instance=this;

    }
}
