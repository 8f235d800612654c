#!/usr/bin/env python3
"""Stand-in for the event's web services, which cannot be had here.

A small HTTP and HTTPS server for the app's fixed host names (pointed at this machine by the hosts
file beside it). It answers by path and query, whatever the host, from an in-memory store that
starts from seed.json and keeps what clients send while it runs.

    python3 server.py [--http 80] [--https 443] [--cert cert.pem --key key.pem]
"""
import argparse, calendar, json, re, ssl, struct, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = __file__.rsplit('/', 1)[0]
SEED = json.load(open(HERE + '/seed.json', encoding='utf-8'))
LOCK = threading.Lock()
TABLES = SEED['tables']                       # table -> rows (only the fields that are set)
SCHEMA = {t: [f.split(':') for f in s.split(',')] for t, s in SEED['schema'].items()}
ACCOUNTS = SEED['accounts']                   # login accounts with their contact and profile
SYNC = SEED['sync']                           # service name -> [table, modified column]
IMAGES = {}                                   # (service, id) -> PNG bytes
STORED = {'comentarios': [], 'valoraciones': [], 'push': [], 'checks': [], 'mensajes': []}


def png(color):
    """A small plain PNG of one colour ("#rrggbb")."""
    rgb = bytes.fromhex(color[1:])
    raw = b''.join(b'\0' + rgb * 16 for _ in range(16))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 16, 16, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


for service, ids in SEED['images'].items():
    for key, color in ids.items():
        IMAGES[(service, key)] = png(color)


def millis(value):
    """Seed dates are ISO text in UTC; the wire format is /Date(ms)/."""
    if isinstance(value, (int, float)):
        return int(value)
    return calendar.timegm(time.strptime(value[:16], '%Y-%m-%dT%H:%M')) * 1000


def render(table, row):
    """A full row: every field of the table, with its default when the store has none."""
    out = {}
    for name, kind in SCHEMA[table]:
        v = row.get(name)
        if kind == 'd':
            out[name] = '/Date(%d)/' % (millis(v) if v else 0)
        elif v is None:
            out[name] = {'i': 0, 'r': 0.0, 'b': False}.get(kind, '')
        else:
            out[name] = v
    return out


def account(email, secret=None, code=None):
    for a in ACCOUNTS:
        if a['email'].lower() == (email or '').lower() and (
                (secret is not None and a['password'] == secret) or (code is not None and a['code'] == code.upper())):
            return a
    return None


def user_contact(a):
    c = dict(a['contact'])
    c['TieneCitas'] = any(app_of(a, x) for x in TABLES['Cita'])
    return c


def app_of(a, cita):
    cid = a['contact']['ContactId']
    return cita['IdContactoOrigen'] == cid or cita['IdContactoDestino'] == cid


def next_id(rows, field):
    return max([r.get(field, 0) for r in rows] + [0]) + 1


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        pass

    def reply(self, code, body, ctype='application/json; charset=utf-8'):
        data = body if isinstance(body, bytes) else body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_request(None)

    def do_POST(self):
        length = int(self.headers.get('Content-Length', 0))
        self.handle_request(self.rfile.read(length))

    def handle_request(self, body):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        parts = [p for p in url.path.split('/') if p]
        with LOCK:
            for i, name in enumerate(parts):
                method = getattr(self, 'ws_' + name, None)
                if method:
                    return method(q, parts[i + 1:], body)
                if name in SYNC:
                    return self.sync(name, q)
        self.reply(404, 'error: unknown service')

    # --- the synced tables -------------------------------------------------------------------
    def sync(self, name, q):
        table, modified = SYNC[name]
        rows = TABLES[table]
        if table == 'Participante':
            a = account(q.get('user'), q.get('password'))
            if not a:
                return self.reply(200, 'error: credenciales')
            rows = [r for r in rows if r['IdPerfil'] != a['perfil']['IdPerfil']]
        if modified and q.get('f', '') not in ('', '0'):
            since = int(q['f'])
            rows = [r for r in rows if r.get(modified) and millis(r[modified]) > since]
        self.reply(200, json.dumps([render(table, r) for r in rows]))

    # --- accounts ----------------------------------------------------------------------------
    def ws_ValidaCodigo(self, q, rest, body):
        a = account(q.get('email'), q.get('passext'), q.get('xeriacode'))
        if not a:
            return self.reply(200, 'error: email o código incorrectos')
        a['pushid'] = q.get('pushid', '')
        self.reply(200, json.dumps(user_contact(a)))

    def ws_login(self, q, rest, body):
        a = account(q.get('user'), q.get('password'))
        if not a:
            return self.reply(200, 'error: usuario o contraseña incorrectos')
        a['pushid'] = q.get('pushid', '')
        self.reply(200, json.dumps(render('Perfil', a['perfil'])))

    def ws_ActualizaInteresesPerfil(self, q, rest, body):
        a = account(q.get('user'), q.get('password'))
        if not a:
            return self.reply(200, 'error: credenciales')
        a['perfil']['DescripcionIntereses'] = q.get('intereses', '')
        if 'subsector' in q:
            a['perfil']['SubSector'] = q['subsector']
        self.reply(200, 'ok')

    def ws_PushRegistraid(self, q, rest, body):
        if not q.get('deviceid'):
            return self.reply(200, 'error: deviceid')
        STORED['push'] = [p for p in STORED['push'] if p['deviceid'] != q['deviceid']]
        STORED['push'].append({'deviceid': q['deviceid'], 'sectores': q.get('sectores', ''), 'tipo': q.get('tipo', '')})
        self.reply(200, 'ok')

    # --- appointments ------------------------------------------------------------------------
    def ws_DameCitas(self, q, rest, body):
        a = account(q.get('email'), q.get('passext'), q.get('xeriacode'))
        if not a:
            return self.reply(200, 'error: credenciales')
        rows = [c for c in TABLES['Cita'] if app_of(a, c) and (q.get('soloaceptadas') != '1' or c['Estado'] == 1)]
        self.reply(200, json.dumps([render('Cita', c) for c in rows]))

    def ws_PideCita(self, q, rest, body):
        a = account(q.get('email'), q.get('passext'), q.get('xeriacode'))
        expositor = next((e for e in TABLES['Expositor'] if str(e['IdExpositor']) == q.get('idcuenta')), None)
        if not a or not expositor:
            return self.reply(200, 'error: credenciales o expositor')
        start = int(q.get('horainicio', '0'))
        cita = {'IdCita': next_id(TABLES['Cita'], 'IdCita'), 'IdContactoOrigen': a['contact']['ContactId'],
                'IdContactoDestino': expositor.get('IdContacto', 0), 'IdCuentaDestino': expositor['IdExpositor'],
                'Inicio': start, 'Fin': start + int(q.get('duracion', '0')) * 60000, 'Estado': 0,
                'Creada': int(time.time() * 1000), 'Notas': q.get('notas', ''), 'Empresa': expositor['NombreComercial'],
                'Lugar': expositor.get('Stand', ''), 'Codigo': 'C%d' % next_id(TABLES['Cita'], 'IdCita')}
        TABLES['Cita'].append(cita)
        self.reply(200, json.dumps(render('Cita', cita)))

    def ws_CambiaCita(self, q, rest, body):
        a = account(q.get('email'), q.get('passext'), q.get('xeriacode'))
        cita = next((c for c in TABLES['Cita'] if str(c['IdCita']) == q.get('idcita')), None)
        if not a or not cita or not app_of(a, cita):
            return self.reply(200, 'error: credenciales o cita')
        cita['Estado'] = int(q.get('estado', '0'))
        cita['NotasComunicacion'] = q.get('notas', '')
        self.reply(200, json.dumps(render('Cita', cita)))

    def ws_DameMatchMakingCheck(self, q, rest, body):
        a = account(q.get('email'), q.get('pwd'))
        if not a:
            return self.reply(200, 'error: credenciales')
        self.reply(200, json.dumps([c for c in STORED['checks'] if c['IdContacto'] == a['contact']['ContactId']]))

    def ws_SubeMatchMakingCheck(self, q, rest, body):
        a = account(q.get('email'), q.get('passext'))
        if not a:
            return self.reply(200, 'error: credenciales')
        for check in json.loads(body or b'[]'):
            code = check.get('CodigoManual') or check.get('Codigo') or ''
            cita = next((c for c in TABLES['Cita'] if c.get('Codigo') == code or c['IdCita'] == check.get('IdCita')), None)
            check['IdCita'] = cita['IdCita'] if cita else 0
            check['IdMatchmakingCheck'] = next_id(STORED['checks'], 'IdMatchmakingCheck')
            check['IdContacto'] = a['contact']['ContactId']
            STORED['checks'].append(check)
        self.reply(200, json.dumps([c for c in STORED['checks'] if c['IdContacto'] == a['contact']['ContactId']]))

    # --- messages, comments and ratings ------------------------------------------------------
    def ws_EnviaMensaje(self, q, rest, body):
        a = account(q.get('user'), q.get('password'))
        if not a or not q.get('texto'):
            return self.reply(200, 'error: credenciales o texto')
        msg = {'IdConversacion': next_id(STORED['mensajes'], 'IdConversacion'), 'IdContacto': int(q.get('idcontactoto', '0')),
               'Mensaje': q['texto'], 'FechaLeida': '/Date(0)/', 'Creada': '/Date(%d)/' % int(time.time() * 1000),
               'EnviasTu': True, 'Estado': int(q.get('estado', '0')), 'De': a['perfil']['IdPerfil']}
        STORED['mensajes'].append(msg)
        self.reply(200, json.dumps(msg))

    def ws_EnviaComentario(self, q, rest, body):
        if not any(str(e['IdEvent']) == q.get('idRegistro') for e in TABLES['Evento']) or not q.get('texto'):
            return self.reply(200, 'error: evento o texto')
        STORED['comentarios'].append({'IdEvent': int(q['idRegistro']), 'deviceid': q.get('deviceid', ''), 'texto': q['texto']})
        self.reply(200, 'ok')

    def ws_EnviaValoracion(self, q, rest, body):
        if not any(str(e['IdEvent']) == q.get('idRegistro') for e in TABLES['Evento']) or not q.get('valor', '').isdigit():
            return self.reply(200, 'error: evento o valor')
        STORED['valoraciones'].append({'IdEvent': int(q['idRegistro']), 'deviceid': q.get('deviceid', ''), 'valor': int(q['valor'])})
        self.reply(200, 'ok')

    # --- for the tests: what the server holds; rows added or changed on the server's side ----
    def ws_standin(self, q, rest, body):
        if body is None:
            return self.reply(200, json.dumps({'stored': STORED, 'perfiles': [a['perfil'] for a in ACCOUNTS],
                                               'citas': [render('Cita', c) for c in TABLES['Cita']]}))
        table, row = q['table'], json.loads(body)
        key = SCHEMA[table][0][0]
        modified = next((m for t, m in SYNC.values() if t == table), '')
        if modified:
            row[modified] = int(time.time() * 1000)
        old = next((r for r in TABLES[table] if r.get(key) == row.get(key)), None)
        if old is None:
            TABLES[table].append(row)
        else:
            old.update(row)
        self.reply(200, 'ok')

    # --- images ------------------------------------------------------------------------------
    def image(self, service, key):
        data = IMAGES.get((service, key))
        if data is None:
            return self.reply(404, 'error: no image')
        self.reply(200, data, 'image/png')

    def ws_DameLogoExpositor(self, q, rest, body):
        self.image('DameLogoExpositor', rest[-1] if rest else '')

    def ws_DameLogoNoticia(self, q, rest, body):
        self.image('DameLogoNoticia', rest[-1] if rest else '')

    def ws_DameLogoActividad(self, q, rest, body):
        self.image('DameLogoActividad', rest[-1] if rest else '')

    def ws_DameLogoProducto(self, q, rest, body):
        self.image('DameLogoProducto', rest[-1] if rest else '')

    def ws_DameQR(self, q, rest, body):
        self.image('DameQR', rest[-1] if rest else '')

    def ws_DameFotoContacto(self, q, rest, body):
        self.image('DameFotoContacto', q.get('idc', ''))

    def ws_DameFotoUsuario(self, q, rest, body):
        self.image('DameFotoUsuario', q.get('id', ''))

    def ws_DameLogoUsuario(self, q, rest, body):
        self.image('DameLogoUsuario', q.get('id', ''))

    def upload(self, service, q, body):
        a = account(q.get('user'), q.get('password'))
        if not a:
            return self.reply(200, 'error: credenciales')
        boundary = re.search(r'boundary=([^;]+)', self.headers.get('Content-Type', ''))
        data = None
        for part in (body or b'').split(b'--' + boundary.group(1).encode()) if boundary else []:
            head, _, content = part.partition(b'\r\n\r\n')
            if b'name="imagen"' in head:
                data = content[:-2] if content.endswith(b'\r\n') else content
        if not data:
            return self.reply(200, 'error: sin imagen')
        IMAGES[(service, str(a['perfil']['IdPerfil']))] = data
        a['perfil']['TieneFoto' if service == 'DameFotoUsuario' else 'TieneLogo'] = True
        self.reply(200, 'ok')

    def ws_SubeFotoUsuario(self, q, rest, body):
        self.upload('DameFotoUsuario', q, body)

    def ws_SubeLogoUsuario(self, q, rest, body):
        self.upload('DameLogoUsuario', q, body)


def main():
    p = argparse.ArgumentParser()
    p.add_argument('--http', type=int, default=80)
    p.add_argument('--https', type=int, default=443)
    p.add_argument('--cert')
    p.add_argument('--key')
    args = p.parse_args()
    servers = [ThreadingHTTPServer(('127.0.0.1', args.http), Handler)]
    if args.cert:
        tls = ThreadingHTTPServer(('127.0.0.1', args.https), Handler)
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(args.cert, args.key)
        tls.socket = ctx.wrap_socket(tls.socket, server_side=True)
        servers.append(tls)
    for s in servers[1:]:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print('stand-in server ready', flush=True)
    servers[0].serve_forever()


if __name__ == '__main__':
    main()
