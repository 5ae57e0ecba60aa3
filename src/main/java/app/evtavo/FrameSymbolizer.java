package app.evtavo;

import com.altatix.evtavo.ios.SymbolizedFrame;

/**
 * Turns a raw frame into a {@link SymbolizedFrame}.
 */
public interface FrameSymbolizer {
    /**
     * Takes one raw frame as its audit id, method and address.
     */
    SymbolizedFrame symbolize(String auditId, String method, String address);
}
