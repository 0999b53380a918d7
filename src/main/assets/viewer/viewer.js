// splat.html?splat=URL&view=URL: each splat a point in its colour, camera from view.json.
// mesh.html?mesh=URL[&up=x,y,z]: flat-shaded triangles. A drag orbits.
var q = new URLSearchParams(location.search), cv = document.querySelector('canvas'),
    g = cv.getContext('2d'), items = [], c, dist, yaw = 0, pitch = 0.3, frame = 0, px,
    up = unit((q.get('up') || '0,1,0').split(',').map(Number)),
    A = unit(cross(up, up[0] * up[0] < 0.8 ? [1, 0, 0] : [0, 1, 0])), B = cross(up, A);

function dot(a, b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
function sub(a, b) { return [a[0] - b[0], a[1] - b[1], a[2] - b[2]]; }
function cross(a, b) { return [a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]]; }
function unit(a) { var n = Math.sqrt(dot(a, a)); return [a[0] / n, a[1] / n, a[2] / n]; }
function get(u) {
  return fetch(u).then(r => { if (!r.ok) throw Error(u + ': HTTP ' + r.status); return r.arrayBuffer(); });
}

// Camera space [right, up, depth], orbiting c around the up axis.
function view(p) {
  var d = sub(p, c), s = Math.sin(yaw), co = Math.cos(yaw), y = dot(d, A) * s + dot(d, B) * co;
  return [dot(d, A) * co - dot(d, B) * s, y * Math.sin(pitch) + dot(d, up) * Math.cos(pitch),
    y * Math.cos(pitch) - dot(d, up) * Math.sin(pitch) + dist];
}

// An item is [points, colour]: one point is a splat, three a triangle. Far ones go first.
function draw() {
  var W = cv.width = innerWidth, H = cv.height = innerHeight, list = [];
  items.forEach(it => {
    var v = it[0].map(view), k = 60 + 180 * Math.abs(unit(cross(sub(v[1] || v[0], v[0]), sub(v[2] || v[0], v[0])))[2]) | 0;
    if (v.every(p => p[2] > 0.01)) list.push([Math.max(...v.map(p => p[2])),
      v.map(p => [W / 2 + p[0] * H / p[2], H / 2 - p[1] * H / p[2]]), it[1] || `rgb(${k},${k},${k})`]);
  });
  g.fillStyle = '#000';
  g.fillRect(0, 0, W, H);
  list.sort((a, b) => b[0] - a[0]).forEach(it => {
    g.fillStyle = it[2];
    g.beginPath();
    it[1].forEach(p => g.lineTo(p[0], p[1]));
    it[1][1] ? g.fill() : g.fillRect(it[1][0][0] - 1, it[1][0][1] - 1, 2, 2);
  });
  if (!frame++ && window.Orbix) Orbix.loaded(frame);
}

// 32-byte records: position 3 x float32, scale 3 x float32, RGBA, rotation.
function splat(buf, v) {
  var f = new Float32Array(buf), u = new Uint8Array(buf), e = sub(v.eye, v.target);
  for (var i = 0; i < f.length; i += 8)
    items.push([[f.slice(i, i + 3)], `rgba(${u.slice(4 * i + 24, 4 * i + 27)},${u[4 * i + 27] / 255})`]);
  c = v.target;
  dist = Math.sqrt(dot(e, e));
  yaw = Math.atan2(-dot(e, A), -dot(e, B));
  pitch = Math.asin(dot(e, up) / dist);
}

// Binary glTF: 12-byte header, JSON chunk, BIN chunk.
function glb(buf) {
  var n = new Uint32Array(buf, 12, 1)[0], lo = [1e9, 1e9, 1e9], hi = [-1e9, -1e9, -1e9],
      js = JSON.parse(new TextDecoder().decode(new Uint8Array(buf, 20, n))),
      read = (a, k) => new ({5126: Float32Array, 5123: Uint16Array}[a.componentType] || Uint32Array)(
        buf.slice(28 + n + (js.bufferViews[a.bufferView].byteOffset || 0) + (a.byteOffset || 0)), 0, a.count * k);
  js.meshes.forEach(m => m.primitives.forEach(p => {
    var pos = read(js.accessors[p.attributes.POSITION], 3), i,
        idx = p.indices == null ? pos.map((_, i) => i).slice(0, pos.length / 3) : read(js.accessors[p.indices], 1);
    for (i = 0; i + 2 < idx.length; i += 3)
      items.push([[0, 1, 2].map(k => pos.slice(3 * idx[i + k], 3 * idx[i + k] + 3))]);
    for (i = 0; i < pos.length; i++) {
      lo[i % 3] = Math.min(lo[i % 3], pos[i]);
      hi[i % 3] = Math.max(hi[i % 3], pos[i]);
    }
  }));
  c = lo.map((x, i) => (x + hi[i]) / 2);
  dist = 1.5 * Math.sqrt(dot(sub(hi, lo), sub(hi, lo)));
}

cv.onpointerdown = e => px = e;
onpointerup = () => px = null;
cv.onpointermove = e => {
  if (!px) return;
  yaw += (e.clientX - px.clientX) / 200;
  pitch = Math.max(-1.5, Math.min(1.5, pitch + (e.clientY - px.clientY) / 200));
  px = e;
  draw();
};

(q.get('splat') ? Promise.all([get(q.get('splat')), get(q.get('view'))])
  .then(r => splat(r[0], JSON.parse(new TextDecoder().decode(r[1]))))
  : get(q.get('mesh')).then(glb)).then(draw).catch(e => window.Orbix && Orbix.failed(String(e)));
