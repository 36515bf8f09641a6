/*
 * Stand-in for the Totem MyKids back ends, which cannot be reached from here: the check-in API
 * (ApiClient.BASE_TOTEM .../checkin-api/api/totem/ and BASE_CONFIGURATIONS
 * .../checkin-api/api/configurations/), the core API (BASE_GILEADE_AUTH and BASE_PUBLIC, both
 * .../core-api/: login, public config with term, unified check-in, photos) and the Socket.IO
 * print server (ServiceLocator.SOCKET_URL, served at this server's root).
 * It loads seed.json next to this file and keeps every change in memory until it stops.
 * Start: `node server.js` (env PORT, default 8787; listens on 127.0.0.1 only).
 */
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const express = require('express');
const { Server } = require('socket.io');

const TOTEM = '/checkin-api/api/totem';
const CONFIGURATIONS = '/checkin-api/api/configurations';
const CORE = '/core-api'; // BASE_GILEADE_AUTH and BASE_PUBLIC

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const { users, churches, printers, templates, families } = seed;
const photos = new Map(Object.entries(seed.photos || {}).map(([id, p]) => [id, { name: p.name, bytes: Buffer.from(p.bytes, 'base64') }]));
const tokens = new Map(); // session token -> user
const allPeople = () => families.flatMap((f) => [f.guardian, ...f.children]);
let nextId = Math.max(...families.map((f) => f.id), ...allPeople().map((p) => p.id)) + 1;
const nextCode = new Map(churches.map((c) => [c.oi, 1 + Math.max(0, ...families.filter((f) => f.oi === c.oi)
  .flatMap((f) => f.children.map((k) => k.codigoEtiqueta || 0)))]));

// ---------- helpers ----------
const fail = (res, status, code, message) => res.status(status).json({ success: false, code, message });
const ok = (res, data, extra = {}) => res.json({ success: true, code: 'OK', message: null, data, ...extra });
const digits = (s) => String(s ?? '').replace(/\D/g, '');
const isoDate = (s) => String(s ?? '').slice(0, 10); // "2015-12-31T03:00:00.000Z" -> "2015-12-31"
const churchByOi = (oi) => churches.find((c) => c.oi === oi);
const pad = (n) => String(n).padStart(2, '0');

function age(dob, now = new Date()) {
  const [y, m, d] = isoDate(dob).split('-').map(Number);
  let a = now.getFullYear() - y;
  if (now.getMonth() + 1 < m || (now.getMonth() + 1 === m && now.getDate() < d)) a--;
  return a;
}

function birthdayThisWeek(dob, now = new Date()) {
  const [, m, d] = isoDate(dob).split('-').map(Number);
  const start = new Date(now.getFullYear(), now.getMonth(), now.getDate() - now.getDay()); // Sunday
  for (let i = 0; i < 7; i++) {
    const day = new Date(start.getFullYear(), start.getMonth(), start.getDate() + i);
    if (day.getMonth() + 1 === m && day.getDate() === d) return true;
  }
  return false;
}

const salaFor = (church, kid) =>
  kid.sala || (church.salas.find((s) => age(kid.dataNascimento) >= s.idadeMin && age(kid.dataNascimento) <= s.idadeMax) || {}).nome || null;

// Reason a child may not be checked in now, or null when it may.
function blockReason(church, kid) {
  const cfg = church.config;
  if (kid.checkinAtivo && !cfg.permiteReCheckin) return 'Checkin já realizado';
  const a = age(kid.dataNascimento);
  if (cfg.idadeMinimaKids != null && a < cfg.idadeMinimaKids) return `Abaixo da idade mínima (${cfg.idadeMinimaKids})`;
  if (cfg.idadeMaximaKids != null && a > cfg.idadeMaximaKids) return `Acima da idade máxima (${cfg.idadeMaximaKids})`;
  return null;
}

// Marks the children checked in, gives each a label code and sends one 'print' with their labels.
function checkIn(church, family, kids, printerId, opts = {}) {
  const now = new Date();
  const when = `${pad(now.getDate())}/${pad(now.getMonth() + 1)}/${now.getFullYear()} ${pad(now.getHours())}:${pad(now.getMinutes())}`;
  const targets = printers.filter((p) => p.oi === church.oi && p.id === printerId);
  const rooms = (targets.length ? targets : printers.filter((p) => p.oi === church.oi));
  const labels = kids.map((kid) => {
    const code = nextCode.get(church.oi);
    nextCode.set(church.oi, code + 1);
    Object.assign(kid, { checkinAtivo: true, codigoEtiqueta: code, checkinEm: now.toISOString() });
    const [primeiroNome, ...rest] = kid.nome.trim().split(/\s+/);
    return {
      primeiroNome, ultimoNome: rest.join(' '), codigo: String(code), codigoEtiqueta: code, data: when,
      QRCodeData: `${church.oi}|${kid.id}|${code}`, sala: salaFor(church, kid),
      adicional: [{ chave: 'Responsável', valor: family.guardian.nome }, { chave: 'Telefone', valor: family.guardian.telefone }],
      visitante: !!opts.visitante, atencao: !!(kid.alergias || kid.necessidadesEspeciais || kid.observacao),
      passeLivre: false, aceitoUsoImagem: !!(opts.usoImagem ?? kid.usoImagem),
      fazAniversarioNaSemana: birthdayThisWeek(kid.dataNascimento), necessidadesEspeciais: kid.necessidadesEspeciais || null,
      printerId: targets.length ? printerId : null, templateId: (targets[0] || rooms[0] || {}).template || null, copies: 1,
    };
  });
  if (labels.length) {
    const names = rooms.map((p) => String(p.id));
    console.log(`  -> emit 'print' to rooms [${names}] with ${labels.length} label(s)`);
    if (names.length) io.to(names).emit('print', labels);
  }
  return { successfulCheckins: kids.map((k) => ({ personId: k.id, name: k.nome, codigoEtiqueta: k.codigoEtiqueta })), labels };
}

// ---------- app ----------
const app = express();
app.use(express.json({ limit: '25mb' }));
app.use((req, res, next) => {
  res.on('finish', () => console.log(`${req.method} ${req.originalUrl} -> ${res.statusCode}`));
  next();
});

// Token the app's AuthInterceptor sends ("Authorization: Bearer <token>"; a bare token is accepted too).
function requireAuth(req, res, next) {
  const raw = req.get('authorization') || '';
  const token = raw.replace(/^Bearer\s+/i, '').trim();
  const user = token && tokens.get(token);
  if (!user) return fail(res, 401, 'UNAUTHORIZED', 'Token ausente ou inválido.');
  req.user = user;
  next();
}

// Church from the headers TotemHeadersInterceptor sends: "oi", or else the church's Gumga token.
function requireChurch(req, res, next) {
  const oi = req.get('oi') || req.get('x-oi');
  const gumga = req.get('gumga-token') || req.get('gumgatoken');
  const church = oi ? churchByOi(oi) : churches.find((c) => c.token === gumga);
  if (!church) return fail(res, 400, 'IGREJA_NAO_INFORMADA', 'Cabeçalho oi ausente ou igreja desconhecida.');
  if (!req.user.igrejas.includes(church.id)) return fail(res, 403, 'FORBIDDEN', 'Usuário sem acesso a esta igreja.');
  req.church = church;
  next();
}

// POST {BASE_GILEADE_AUTH}api/kids/public/login?origem=...
app.post(`${CORE}/api/kids/public/login`, (req, res) => {
  if (!req.query.origem) return fail(res, 400, 'ORIGEM_OBRIGATORIA', 'Parâmetro origem é obrigatório.');
  const { user, password } = req.body || {};
  const u = users.find((x) => x.user === user && x.password === password);
  if (!u) return fail(res, 401, 'UNAUTHORIZED', 'Usuário ou senha inválidos.');
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, u);
  res.json({
    token, user: u.user, nome: u.nome,
    igrejas: u.igrejas.map((id) => churches.find((c) => c.id === id)).map((c) => ({
      id: c.id, igreja: c.igreja, logo: c.logo, token: c.token, oi: { value: c.oi },
      url: c.url, status: c.status, cidade: c.cidade, estado: c.estado,
    })),
  });
});

// GET {BASE_TOTEM}checkin?phoneNumber=&dob=
app.get(`${TOTEM}/checkin`, requireAuth, requireChurch, (req, res) => {
  const phone = digits(req.query.phoneNumber);
  const dob = isoDate(req.query.dob);
  const family = families.find((f) => f.oi === req.church.oi && digits(f.guardian.telefone) === phone && isoDate(f.guardian.dataNascimento) === dob);
  if (!phone || !family) return fail(res, 404, 'NOT_FOUND', 'Responsável não encontrado.');
  const g = family.guardian;
  ok(res, {
    guardian: { id: g.id, name: g.nome, photoId: g.photoId || null, guardian: true, familyId: family.id, familyName: family.nome, telefone: g.telefone },
    children: family.children.map((k) => ({
      id: k.id, nome: k.nome, dataNascimento: k.dataNascimento, sexo: k.sexo, sala: salaFor(req.church, k),
      alergias: k.alergias || null, observacao: k.observacao || null, checkinAtivo: !!k.checkinAtivo,
    })),
  });
});

// POST {BASE_TOTEM}checkin {guardianId, familyId, printerId, personIds}
app.post(`${TOTEM}/checkin`, requireAuth, requireChurch, (req, res) => {
  const { guardianId, familyId, printerId, personIds } = req.body || {};
  if (guardianId == null || familyId == null || printerId == null || !Array.isArray(personIds)) {
    return fail(res, 400, 'BAD_REQUEST', 'guardianId, familyId, printerId e personIds são obrigatórios.');
  }
  const family = families.find((f) => f.id === familyId && f.oi === req.church.oi);
  if (!family || family.guardian.id !== guardianId) return fail(res, 404, 'NOT_FOUND', 'Família ou responsável não encontrado.');
  const failedCheckins = [];
  const accepted = [];
  for (const id of [...new Set(personIds)]) {
    const kid = family.children.find((k) => k.id === id);
    const reason = kid ? blockReason(req.church, kid) : 'Criança não encontrada nesta família';
    if (reason) failedCheckins.push({ personId: id, name: kid ? kid.nome : null, reason });
    else accepted.push(kid);
  }
  const { successfulCheckins, labels } = checkIn(req.church, family, accepted, printerId);
  res.json({
    success: successfulCheckins.length > 0, code: 'OK',
    message: `${successfulCheckins.length} check-in(s) realizado(s), ${failedCheckins.length} falha(s).`,
    data: { successfulCheckins, failedCheckins }, etiquetas: labels, expectedLabels: successfulCheckins.length,
  });
});

// GET {BASE_TOTEM}templates and {BASE_TOTEM}templates/{file}
app.get(`${TOTEM}/templates`, requireAuth, requireChurch, (req, res) =>
  ok(res, { templates: templates.map(({ html, ...summary }) => summary) }));
app.get(`${TOTEM}/templates/:file`, requireAuth, requireChurch, (req, res) => {
  const t = templates.find((x) => x.file === req.params.file);
  if (!t) return fail(res, 404, 'NOT_FOUND', 'Template não encontrado.');
  res.type('text/html; charset=utf-8').send(t.html);
});

// GET {BASE_CONFIGURATIONS}printers
app.get(`${CONFIGURATIONS}/printers`, requireAuth, requireChurch, (req, res) =>
  ok(res, printers.filter((p) => p.oi === req.church.oi).map((p) => ({ id: p.id, name: p.name }))));

// GET {BASE_PUBLIC}api/kids/public/config-com-termo?oi=&impressora=
app.get(`${CORE}/api/kids/public/config-com-termo`, (req, res) => {
  const c = churchByOi(req.query.oi);
  if (!c) return fail(res, 404, 'NOT_FOUND', 'Igreja não encontrada.');
  res.json({
    config: c.config,
    termo: c.termo,
    igrejaKids: { id: c.id, oi: { value: c.oi }, igreja: c.igreja, logo: c.logo, token: c.token },
  });
});

// POST {BASE_PUBLIC}api/sequencia/public/checkin-unificado
app.post(`${CORE}/api/sequencia/public/checkin-unificado`, (req, res) => {
  const b = req.body || {};
  const church = churchByOi(b.oi);
  if (!church) return fail(res, 404, 'NOT_FOUND', 'Igreja não encontrada.');
  const r = b.responsavel;
  if (!r || !r.nome || !r.dataNascimento || !digits(r.telefone) || !Array.isArray(b.criancas)) {
    return fail(res, 400, 'BAD_REQUEST', 'responsavel (nome, dataNascimento, telefone) e criancas são obrigatórios.');
  }
  const consent = b.consentimento || {};
  const usoImagem = consent.habilitoUsoImagem === '1';
  if (!consent.termoConsentimento || consent.termoConsentimento.id !== church.termo.id) {
    return fail(res, 400, 'TERMO_INVALIDO', 'Termo de consentimento ausente ou de outra igreja.');
  }
  if (church.termo.usoImagemObrigatorio && !usoImagem) {
    return fail(res, 400, 'USO_IMAGEM_OBRIGATORIO', 'Esta igreja exige autorização de uso de imagem.');
  }
  const phone = digits(r.telefone);
  let family = families.find((f) => f.oi === church.oi && digits(f.guardian.telefone) === phone && isoDate(f.guardian.dataNascimento) === isoDate(r.dataNascimento));
  if (!family) {
    family = {
      id: nextId++, oi: church.oi, nome: `Família ${r.nome.trim().split(/\s+/).pop()}`,
      guardian: { id: nextId++, nome: r.nome.trim(), telefone: r.telefone, ddi: r.ddi || null, dataNascimento: isoDate(r.dataNascimento),
        sexo: r.sexo || null, email: r.email || null, endereco: r.endereco || null, photoId: r.fotoId || null },
      children: [],
    };
    families.push(family);
  }
  const cfg = church.config;
  const failedCheckins = [];
  const accepted = [];
  for (const c of b.criancas) {
    const name = c && c.nome ? c.nome.trim() : null;
    let reason = null;
    if (!name || !c.dataNascimento) reason = 'Nome e data de nascimento são obrigatórios';
    else if (cfg.cpfObrigatorioCadastroKids && digits(c.cpf).length < 11) reason = 'CPF é obrigatório';
    else if (cfg.enderecoKidsObrigatorio && !(c.endereco && c.endereco.cep && c.endereco.logradouro)) reason = 'Endereço (CEP e logradouro) é obrigatório';
    let kid = reason ? null : family.children.find((k) => k.nome.toLowerCase() === name.toLowerCase() && isoDate(k.dataNascimento) === isoDate(c.dataNascimento));
    if (!reason && !kid) {
      kid = { id: null, nome: name, dataNascimento: isoDate(c.dataNascimento), sexo: c.sexo || null, cpf: c.cpf || null,
        alergias: c.alergias || null, observacao: c.observacao || null, necessidadesEspeciais: c.necessidadesEspeciais || null,
        endereco: c.endereco || null, photoId: c.fotoId || null, usoImagem, checkinAtivo: false };
      reason = blockReason(church, kid); // an out-of-range age is refused and the child not registered
      if (reason) kid = null;
      else family.children.push(Object.assign(kid, { id: nextId++ }));
    } else if (kid) reason = blockReason(church, kid);
    if (reason) failedCheckins.push({ personId: kid ? kid.id : null, name, reason });
    else accepted.push(kid);
  }
  const { successfulCheckins } = checkIn(church, family, accepted, b.impressoraId, { visitante: true, usoImagem });
  res.json({
    success: successfulCheckins.length > 0, code: 'OK',
    message: `${successfulCheckins.length} check-in(s) realizado(s), ${failedCheckins.length} falha(s).`,
    data: { responsavelId: family.guardian.id, familyId: family.id, successfulCheckins, failedCheckins },
    criancas: accepted.map((k) => ({ id: k.id, nome: k.nome, codigoEtiqueta: k.codigoEtiqueta })),
    expectedLabels: successfulCheckins.length,
  });
});

// POST {BASE_PUBLIC}api/pessoa/public/upload {bytes: base64, name} -> "id" (a JSON string)
app.post(`${CORE}/api/pessoa/public/upload`, (req, res) => {
  const { bytes, name } = req.body || {};
  const buf = typeof bytes === 'string' ? Buffer.from(bytes, 'base64') : Buffer.alloc(0);
  if (!buf.length || !name) return fail(res, 400, 'BAD_REQUEST', 'bytes (base64) e name são obrigatórios.');
  const id = crypto.randomUUID();
  photos.set(id, { name, bytes: buf });
  res.json(id);
});

// GET {BASE_PUBLIC}api/pessoa/public/foto/{id}
app.get(`${CORE}/api/pessoa/public/foto/:id`, (req, res) => {
  const p = photos.get(req.params.id);
  if (!p) return fail(res, 404, 'NOT_FOUND', 'Foto não encontrada.');
  const png = p.bytes.subarray(0, 4).equals(Buffer.from([0x89, 0x50, 0x4e, 0x47]));
  res.type(png ? 'image/png' : 'image/jpeg').send(p.bytes);
});

app.use((req, res) => fail(res, 404, 'NOT_FOUND', `Sem rota para ${req.method} ${req.path}`));

// ---------- Socket.IO (print server) ----------
const server = http.createServer(app);
const io = new Server(server, { cors: { origin: '*' } });
io.on('connection', (socket) => {
  console.log(`socket ${socket.id} connected`);
  // SocketIoClient emits join(impressoraId) on every connect; the room is the printer id.
  socket.on('join', (printerId) => {
    socket.join(String(printerId));
    console.log(`socket ${socket.id} joined printer ${printerId}`);
  });
});

const PORT = Number(process.env.PORT) || 8787;
server.listen(PORT, '127.0.0.1', () => console.log(`totem stub server on http://127.0.0.1:${PORT}`));
