// Stand-in for the OAID library's com.github.gzuliyujiang.oaid.IRegisterCallback (library not
// served here). Not the real library.
package com.github.gzuliyujiang.oaid;

public interface IRegisterCallback {
    void onComplete(String clientId, Exception error);
}
