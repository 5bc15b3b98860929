// Stand-in (stubs/) for the app's push server, which can't be had: a small socket.io server.
//   node stubs/push-server.js <port> <key>[,<key>...]
// - "login" {key, signType}: replies "loginCallBack" with {"msg":"global.success"} for a key it was
//   started with, else {"msg":"global.key.invalid"}; remembers the socket under that key.
// - POST /push?key=K&event=E with a text body: emits E with the body as its one string argument to
//   every socket logged in with K, and answers how many got it.
// - Prints every event a client sends, with its payload, one line each.
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.argv[2]);
const keys = (process.argv[3] || '').split(',').filter(Boolean);
const sockets = new Map();

const server = http.createServer((req, res) => {
	const url = new URL(req.url, 'http://localhost');
	if (req.method !== 'POST' || url.pathname !== '/push') {
		res.statusCode = 404;
		return res.end();
	}
	let body = '';
	req.setEncoding('utf8');
	req.on('data', (chunk) => { body += chunk; });
	req.on('end', () => {
		const targets = sockets.get(url.searchParams.get('key')) || new Set();
		for (const socket of targets) {
			socket.emit(url.searchParams.get('event'), body);
		}
		res.end(String(targets.size) + '\n');
	});
});

const io = new Server(server);
io.on('connection', (socket) => {
	console.log('connect ' + socket.id);
	socket.onAny((event, ...args) => {
		console.log('event ' + event + ' ' + JSON.stringify(args));
	});
	socket.on('login', (data) => {
		const key = data && data.key;
		const ok = keys.includes(key);
		if (ok) {
			if (!sockets.has(key)) {
				sockets.set(key, new Set());
			}
			sockets.get(key).add(socket);
		}
		socket.emit('loginCallBack', JSON.stringify({ msg: ok ? 'global.success' : 'global.key.invalid' }));
	});
	socket.on('disconnect', (reason) => {
		console.log('disconnect ' + socket.id + ' ' + reason);
		for (const set of sockets.values()) {
			set.delete(socket);
		}
	});
});

server.listen(port, '127.0.0.1', () => {
	console.log('listening ' + port);
});
