// Stand-in for the Live Inspect web attach helper, which another deployable builds. It does the
// helper's tunnel work (HELLO, ui.hello, READY, ui.bye) but opens no browser.
import net from 'node:net';

const args = {};
for (let i = 2; i < process.argv.length; i++) {
  const arg = process.argv[i];
  if (!arg.startsWith('--')) continue;
  const next = process.argv[i + 1];
  args[arg.slice(2)] = next === undefined || next.startsWith('--') ? true : process.argv[++i];
}

const targetId = `react-web-${process.pid}`;
const socket = net.connect(Number(args['tcp-port']), '127.0.0.1', () => {
  socket.write(`HELLO ${args.token}\n`);
  socket.write(JSON.stringify({
    type: 'ui.hello',
    kind: 'react-web',
    token: args.token,
    targetId,
    name: args.name,
    root: args.root,
    activeRoute: new URL(args.url).pathname,
  }) + '\n');
  process.stdout.write(`READY ${JSON.stringify({ pid: process.pid })}\n`);
});
socket.on('error', (error) => {
  process.stderr.write(`Live Inspect tunnel: ${error.message}\n`);
  process.exit(1);
});
socket.on('close', () => process.exit(0));

if (args['exit-with-stdin']) {
  process.stdin.resume();
  process.stdin.on('end', () => {
    socket.end(JSON.stringify({ type: 'ui.bye', targetId }) + '\n', () => process.exit(0));
  });
}
