// Stand-in for the other runtime's bridge (mono.android): the interface its Java peers implement.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
