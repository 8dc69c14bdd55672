// Stand-in for gomobile's runtime go.Seq, which comes with the native engine and can't be had here.
// The engine's part is played by stubs.ShadowCervernet; this only lets Cervernet.java compile and load.
package go;

public abstract class Seq {
    private Seq() {}

    public static void touch() {}
}
