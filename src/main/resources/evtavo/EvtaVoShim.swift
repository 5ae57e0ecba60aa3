// Live Inspect shim, injected into a Simulator app with DYLD_INSERT_LIBRARIES.
// It joins the host's tunnel (HELLO <token>, then one JSON message a line), keeps the frames that
// instrumented SwiftUI views report through wtf_evtavo_register_frame, and answers code.focus.
import Foundation

private struct EvtaVoFrame {
    let file: String
    let line: Int
}

private final class EvtaVoShim {
    static let shared = EvtaVoShim()

    private let lock = NSLock()
    private let writeLock = NSLock()
    private var frames: [String: EvtaVoFrame] = [:]
    private var socketFd: Int32 = -1
    private let targetId = "swift-ios-" + UUID().uuidString

    func register(id: String, frame: EvtaVoFrame?) {
        lock.lock()
        frames[id] = frame
        lock.unlock()
    }

    func start() {
        // simctl strips the SIMCTL_CHILD_ prefix, so the app sees these names.
        let env = ProcessInfo.processInfo.environment
        guard let port = env["WTFCODE_EVTAVO_PORT"].flatMap(UInt16.init),
              let token = env["WTFCODE_EVTAVO_TOKEN"] else { return }
        let name = env["WTFCODE_EVTAVO_NAME"] ?? ProcessInfo.processInfo.processName
        Thread.detachNewThread { self.run(port: port, token: token, name: name) }
    }

    private func run(port: UInt16, token: String, name: String) {
        socketFd = socket(AF_INET, SOCK_STREAM, 0)
        guard socketFd >= 0 else { return }
        var address = sockaddr_in()
        address.sin_family = sa_family_t(AF_INET)
        address.sin_port = port.bigEndian
        address.sin_addr.s_addr = inet_addr("127.0.0.1")
        let connected = withUnsafePointer(to: &address) {
            $0.withMemoryRebound(to: sockaddr.self, capacity: 1) {
                connect(socketFd, $0, socklen_t(MemoryLayout<sockaddr_in>.size))
            }
        }
        guard connected == 0 else { close(socketFd); return }
        send(line: "HELLO \(token)")
        send(json: ["type": "ui.hello", "kind": "swift-ios", "token": token, "targetId": targetId, "name": name])

        var pending = Data()
        var buffer = [UInt8](repeating: 0, count: 4096)
        while true {
            let count = read(socketFd, &buffer, buffer.count)
            if count <= 0 { break }
            pending.append(buffer, count: count)
            while let newline = pending.firstIndex(of: 10) {
                let line = pending.subdata(in: pending.startIndex..<newline)
                pending.removeSubrange(pending.startIndex...newline)
                if let message = (try? JSONSerialization.jsonObject(with: line)) as? [String: Any] {
                    handle(message)
                }
            }
        }
        close(socketFd)
    }

    // mode.set and code.clear need no reply; code.focus is acked with the frames it matched.
    private func handle(_ message: [String: Any]) {
        guard message["type"] as? String == "code.focus",
              let requestId = message["requestId"] as? String else { return }
        let file = message["file"] as? String ?? ""
        let absolutePath = message["absolutePath"] as? String ?? ""
        let line = message["line"] as? Int ?? 0
        let enclosing = message["enclosing"] as? [String: Any]
        let start = enclosing?["startLine"] as? Int ?? line
        let end = max(enclosing?["endLine"] as? Int ?? line, start)
        lock.lock()
        let matched = frames.values.filter { frame in
            (frame.file == file || absolutePath.hasSuffix("/" + frame.file)) &&
                (frame.line == line || (start...end).contains(frame.line))
        }.count
        lock.unlock()
        send(json: [
            "type": "ui.focusAck",
            "requestId": requestId,
            "targetId": targetId,
            "status": matched > 0 ? "highlighted" : "not-mounted",
            "matchedCount": matched,
        ])
    }

    private func send(json: [String: Any]) {
        guard let data = try? JSONSerialization.data(withJSONObject: json),
              let text = String(data: data, encoding: .utf8) else { return }
        send(line: text)
    }

    private func send(line: String) {
        let bytes = Array((line + "\n").utf8)
        writeLock.lock()
        _ = bytes.withUnsafeBytes { write(socketFd, $0.baseAddress, $0.count) }
        writeLock.unlock()
    }
}

@_cdecl("wtf_evtavo_start")
public func wtfEvtaVoStart() {
    EvtaVoShim.shared.start()
}

/// Called by instrumented views with their latest global frame; a zero rect means the view left.
@_cdecl("wtf_evtavo_register_frame")
public func wtfEvtaVoRegisterFrame(
    _ id: UnsafePointer<CChar>, _ file: UnsafePointer<CChar>, _ line: Int32, _ symbol: UnsafePointer<CChar>,
    _ x: Double, _ y: Double, _ width: Double, _ height: Double
) {
    let gone = x == 0 && y == 0 && width == 0 && height == 0
    EvtaVoShim.shared.register(
        id: String(cString: id),
        frame: gone ? nil : EvtaVoFrame(file: String(cString: file), line: Int(line))
    )
}
