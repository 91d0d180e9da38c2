// Shows the server's snapshot: live over /ws, polling /api/data while the socket is down.
const $ = (id) => document.getElementById(id);
let pollTimer = null;

function row(cells) {
  const tr = document.createElement('tr');
  for (const cell of cells) {
    const td = document.createElement('td');
    td.textContent = cell;
    tr.appendChild(td);
  }
  return tr;
}

function render(data) {
  if (data.tps === undefined) return; // nothing collected yet
  $('tps').textContent = data.tps.toFixed(2);
  $('tps').className = data.tps >= 18 ? 'good' : data.tps >= 15 ? 'warn' : 'bad';
  $('players').textContent = data.players;
  $('hopper').textContent = data.hopperMovedItems ?? 'module off';
  $('worlds').replaceChildren(...data.worlds.map((w) => row([w.name, w.entities, w.chunks])));
  $('redstone').replaceChildren(...(data.redstoneChunks
    ? data.redstoneChunks.map((c) => row([c.x + ', ' + c.z, c.updates]))
    : [row(['module off', ''])]));
}

async function poll() {
  const response = await fetch('/api/data');
  if (response.status === 401) location.href = '/';
  else render(await response.json());
}

function connect() {
  const socket = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/ws');
  socket.onopen = () => {
    $('status').textContent = 'Live';
    clearInterval(pollTimer);
    pollTimer = null;
  };
  socket.onmessage = (event) => render(JSON.parse(event.data));
  socket.onclose = (event) => {
    if (event.code === 4001) { // session ended
      location.href = '/';
      return;
    }
    $('status').textContent = 'Polling';
    pollTimer ??= setInterval(() => poll().catch(() => { $('status').textContent = 'Offline'; }), 2000);
    setTimeout(connect, 10000);
  };
}

$('logout').addEventListener('click', async () => {
  await fetch('/api/logout', { method: 'POST' });
  location.href = '/';
});
poll().catch(() => {});
connect();
