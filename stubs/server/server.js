// Stand-in of the signage server, for local runs and manual tries of the player.
// The real server commands many devices and is not rebuilt here: this stub only
// logs what a device sends, answers the few protocol requests (GUID, upload URL)
// and otherwise sends only what the operator gives it (see README.md).
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const PORT = parseInt(process.env.PORT || '3000', 10);
const HOST = '127.0.0.1';
const DATA = path.resolve(__dirname, process.env.DATA || 'data');
const GUIDS_FILE = path.join(DATA, 'guids.json');

const TYPES = {
  '.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.png': 'image/png', '.gif': 'image/gif',
  '.mp4': 'video/mp4', '.webm': 'video/webm', '.mp3': 'audio/mpeg', '.wav': 'audio/wav', '.ogg': 'audio/ogg', '.html': 'text/html; charset=utf-8',
  '.htm': 'text/html; charset=utf-8', '.txt': 'text/plain; charset=utf-8',
  '.xml': 'application/xml', '.json': 'application/json', '.apk': 'application/vnd.android.package-archive',
};

function log(...args) {
  console.log(new Date().toISOString(), ...args);
}

// Shortens long payloads (previews are big base64 strings) for one-line logs.
function show(value) {
  let s = typeof value === 'string' ? JSON.stringify(value) : JSON.stringify(value === undefined ? null : value);
  if (s && s.length > 300) s = s.slice(0, 300) + `... (${s.length} chars)`;
  return s;
}

function safeName(name) {
  const s = (name || '').replace(/[^A-Za-z0-9._-]/g, '_').replace(/^\.+/, '');
  return s || 'upload-' + Date.now();
}

function stamp() {
  return new Date().toISOString().replace(/[:.]/g, '-');
}

function send(res, status, body, type) {
  const buf = Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': type || 'application/json', 'Content-Length': buf.length });
  res.end(buf);
}

// ---- GUIDs: one random UUID per inputId, kept across restarts in <data>/guids.json
let guids = {};
try { guids = JSON.parse(fs.readFileSync(GUIDS_FILE, 'utf8')); } catch (e) { /* none yet */ }

function guidFor(inputId) {
  if (!guids[inputId]) {
    guids[inputId] = crypto.randomUUID();
    fs.mkdirSync(DATA, { recursive: true });
    fs.writeFileSync(GUIDS_FILE, JSON.stringify(guids, null, 2));
  }
  return guids[inputId];
}

// ---- HTTP
function serveFile(req, res, file) {
  let stat;
  try { stat = fs.statSync(file); } catch (e) { stat = null; }
  // Any file is served: its type by extension where it is known, else octet-stream.
  const type = TYPES[path.extname(file).toLowerCase()] || 'application/octet-stream';
  if (!stat || !stat.isFile()) {
    log('HTTP 404', req.method, req.url);
    return send(res, 404, { error: 'not found' });
  }
  const size = stat.size;
  const range = req.headers.range;
  if (range) {
    const m = /^bytes=(\d*)-(\d*)$/.exec(range.trim());
    let start = m && m[1] !== '' ? parseInt(m[1], 10) : NaN;
    let end = m && m[2] !== '' ? parseInt(m[2], 10) : size - 1;
    if (m && m[1] === '' && m[2] !== '') { start = Math.max(0, size - parseInt(m[2], 10)); end = size - 1; }
    end = Math.min(end, size - 1);
    if (!m || isNaN(start) || start > end || start >= size) {
      log('HTTP 416', req.method, req.url, 'Range:', range);
      res.writeHead(416, { 'Content-Range': `bytes */${size}` });
      return res.end();
    }
    log('HTTP 206', req.method, req.url, `bytes ${start}-${end}/${size}`);
    res.writeHead(206, {
      'Content-Type': type, 'Content-Length': end - start + 1,
      'Content-Range': `bytes ${start}-${end}/${size}`, 'Accept-Ranges': 'bytes',
    });
    if (req.method === 'HEAD') return res.end();
    return fs.createReadStream(file, { start, end }).pipe(res);
  }
  log('HTTP 200', req.method, req.url, `${size} bytes`);
  res.writeHead(200, { 'Content-Type': type, 'Content-Length': size, 'Accept-Ranges': 'bytes' });
  if (req.method === 'HEAD') return res.end();
  fs.createReadStream(file).pipe(res);
}

function handle(req, res, body) {
  const pathname = decodeURIComponent(new URL(req.url, 'http://x').pathname);
  const isGet = req.method === 'GET' || req.method === 'HEAD';

  // Operator's console: POST /emit/<event> [JSON body] -> all connected devices
  let m = /^\/emit\/([^/]+)$/.exec(pathname);
  if (req.method === 'POST' && m) {
    const event = m[1];
    let arg;
    if (body.length) {
      try { arg = JSON.parse(body.toString('utf8')); } catch (e) {
        log('HTTP 400 emit', event, 'bad JSON body');
        return send(res, 400, { error: 'body is not valid JSON' });
      }
    }
    const devices = Object.keys(io.sockets.connected).length;
    if (arg === undefined) io.emit(event); else io.emit(event, arg);
    log(`EMIT ${event} ${arg === undefined ? '(no payload)' : show(arg)} -> ${devices} device(s)`);
    return send(res, 200, { event, devices });
  }

  if (isGet && pathname.endsWith('remote-update-config.json')) {
    return serveFile(req, res, path.join(DATA, 'remote-update-config.json'));
  }

  m = /^\/(media|builds)\/(.+)$/.exec(pathname);
  if (isGet && m) {
    return serveFile(req, res, path.join(DATA, m[1], path.basename(m[2])));
  }

  if (isGet && pathname.endsWith('upload-url')) {
    const host = req.headers.host || `${HOST}:${PORT}`;
    const uploadUrl = `http://${host}/uploads/log-${stamp()}-${crypto.randomBytes(3).toString('hex')}.log`;
    log('HTTP 200', req.method, req.url, 'Authorization:', req.headers.authorization || '(none)', '->', uploadUrl);
    return send(res, 200, { uploadUrl });
  }

  if (req.method === 'POST' && pathname === '/stats/v1/records') {
    log('HTTP 200 POST', req.url, 'Authorization:', req.headers.authorization || '(none)',
      'body:', body.toString('utf8'));
    return send(res, 200, {});
  }

  if (req.method === 'PUT') {
    const dir = path.join(DATA, 'uploads');
    fs.mkdirSync(dir, { recursive: true });
    let file = path.join(dir, safeName(path.basename(pathname)));
    if (fs.existsSync(file)) file = path.join(dir, stamp() + '-' + path.basename(file));
    fs.writeFileSync(file, body);
    log('HTTP 200 PUT', req.url, `(${req.headers['content-type'] || 'no type'}, ${body.length} bytes) saved to`, file);
    return send(res, 200, {});
  }

  log('HTTP 404', req.method, req.url);
  send(res, 404, { error: 'not found' });
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    try { handle(req, res, Buffer.concat(chunks)); } catch (e) {
      log('HTTP 500', req.method, req.url, e.message);
      if (!res.headersSent) send(res, 500, { error: e.message });
    }
  });
});

// ---- Socket.IO (protocol v2, same server and port)
const io = require('socket.io')(server);

io.on('connection', (socket) => {
  const who = `${socket.id} (${socket.handshake.address})`;
  log('CONNECT', who, 'query:', show(socket.handshake.query));

  socket.use((packet, next) => {
    const [event, ...args] = packet;
    log('EVENT', who, event, args.map(show).join(' '));
    next();
  });

  socket.on('newGUID', (payload) => {
    let data = payload;
    if (typeof data === 'string') { try { data = JSON.parse(data); } catch (e) { data = null; } }
    const inputId = data && data.inputId;
    if (!inputId) return log('newGUID without inputId from', who);
    const answer = { GUID: guidFor(String(inputId)) };
    socket.emit('GUID', answer);
    log('SEND', who, 'GUID', show(answer));
  });

  // A corporate device waits for the operator's approval: POST /emit/resumeApp {"inputId": ...}.
  socket.on('corporate-new', () => {
    socket.emit('awaitApp');
    log('SEND', who, 'awaitApp (approve it: POST /emit/resumeApp {"inputId": "..."})');
  });

  socket.on('preview', (payload) => {
    if (typeof payload !== 'string') return log('preview is not a string from', who);
    const b64 = payload.replace(/^data:[^,]*,/, '');
    const dir = path.join(DATA, 'previews');
    fs.mkdirSync(dir, { recursive: true });
    const file = path.join(dir, `preview-${stamp()}.jpg`);
    fs.writeFileSync(file, Buffer.from(b64, 'base64'));
    log('preview saved to', file);
  });

  socket.on('disconnect', (reason) => log('DISCONNECT', who, reason));
});

server.listen(PORT, HOST, () => {
  log(`signage server stand-in on http://${HOST}:${PORT} (data: ${DATA})`);
});
