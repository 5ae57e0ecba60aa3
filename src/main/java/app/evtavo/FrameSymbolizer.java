package app.evtavo;

import com.altatix.evtavo.ios.SymbolizedFrame;

/**
 * Turns a raw frame into a {@link SymbolizedFrame}.
 */
public interface FrameSymbolizer {
    /**
     * Takes one raw frame as its binary path, load address and address.
     */
    SymbolizedFrame symbolize(String binaryPath, String loadAddress, String address);
}
