// Stand-in for the third-party SDK's listener type: the callbacks that main implements for it.
package yzcg;

public interface CL {
    void onGS();

    void onEx();
}
