// Live Inspect: tag a SwiftUI view with its source by hand, e.g.
//   Text("Total").wtfEvtaVoSource(#fileID, #line, "TotalLabel")
// The view's frame goes to the injected Live Inspect shim; without the shim this does nothing.
import SwiftUI
import Darwin

private typealias WtfEvtaVoRegister = @convention(c) (
    UnsafePointer<CChar>, UnsafePointer<CChar>, Int32, UnsafePointer<CChar>, Double, Double, Double, Double
) -> Void

// Looked up at run time, so the app links and runs without the shim.
private let wtfEvtaVoRegister: WtfEvtaVoRegister? = dlsym(
    UnsafeMutableRawPointer(bitPattern: -2), "wtf_evtavo_register_frame"
).map { unsafeBitCast($0, to: WtfEvtaVoRegister.self) }

private struct WtfEvtaVoSourceTag: ViewModifier {
    let file: String
    let line: Int
    let symbol: String
    @State private var id = UUID().uuidString

    func body(content: Content) -> some View {
        content.background(GeometryReader { proxy in
            Color.clear
                .onAppear { send(proxy.frame(in: .global)) }
                .onDisappear { send(.zero) }
        })
    }

    private func send(_ rect: CGRect) {
        guard let register = wtfEvtaVoRegister else { return }
        id.withCString { idPtr in
            file.withCString { filePtr in
                symbol.withCString { symbolPtr in
                    register(idPtr, filePtr, Int32(line), symbolPtr,
                             rect.minX, rect.minY, rect.width, rect.height)
                }
            }
        }
    }
}

public extension View {
    func wtfEvtaVoSource(_ file: String, _ line: Int, _ symbol: String) -> some View {
        modifier(WtfEvtaVoSourceTag(file: file, line: line, symbol: symbol))
    }
}
