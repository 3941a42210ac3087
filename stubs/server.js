// Stand-in for the WebSocket server on 127.0.0.1:PORT that the app connects to.
const {WebSocketServer} = require('ws');
const server = new WebSocketServer({host: '127.0.0.1', port: +process.argv[2]});
server.on('connection', ws => ws.on('message', data => {
  const text = data.toString();
  if (text === '[]') return;
  console.log('app: ' + text);
  let call;
  try { call = JSON.parse(text); } catch (e) { return; }
  if (!Array.isArray(call) || call.length !== 3) return;
  ws.send(JSON.stringify(call[1] === 'echo' ? [call[0], null, call[2]] : [call[0], 'unknown method: ' + call[1], null]));
}));
require('readline').createInterface({input: process.stdin}).on('line', line => server.clients.forEach(ws => ws.send(line)));
