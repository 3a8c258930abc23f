#!/usr/bin/env python3
"""Stand-in for every server the program talks to, on https://127.0.0.1:443 (stubs/hosts points
all of the program's host names here): the sign-in and token service (with TOTP and a Microsoft
sign-in page), the consultation service (appointments, call reports, audio upload, conversation
mappings, the STOMP websocket on /ws), the persons and translations backend, Azure speech-to-text
(recognised with Debian's pocketsphinx), the update metadata and download host, and the Loki log
push. Users, clients, mappings, translations and the latest version come from data.json beside
this file; what the program changes is kept in STUB_STATE (default stubs/build/server-state.json).
Settings: STUB_PORT, STUB_TLS_PEM, STUB_STATE, STUB_LOKI_LOG, STUB_MICROSOFT_ACCOUNT,
STUB_TOKEN_SECONDS.
"""
import base64
import hashlib
import hmac
import json
import os
import re
import secrets
import ssl
import struct
import subprocess
import sys
import tempfile
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
BUILD = os.path.join(HERE, '..', 'build')
DATA = json.load(open(os.path.join(HERE, 'data.json'), encoding='utf-8'))
STATE_FILE = os.environ.get('STUB_STATE', os.path.join(BUILD, 'server-state.json'))
LOKI_LOG = os.environ.get('STUB_LOKI_LOG', os.path.join(BUILD, 'loki.log'))
UPLOADS = os.path.join(os.path.dirname(STATE_FILE), 'uploads')
TOKEN_SECONDS = int(os.environ.get('STUB_TOKEN_SECONDS', DATA['accessTokenSeconds']))
MODEL = '/usr/share/pocketsphinx/model/en-us'

lock = threading.RLock()
if os.path.exists(STATE_FILE):
    state = json.load(open(STATE_FILE, encoding='utf-8'))
else:
    state = {'sessions': {}, 'appointments': DATA['appointments'], 'clients': DATA['clients'], 'failures': {}}
# Tokens outlive a restart of this server, so the program can go offline and come back.
access_tokens, refresh_tokens = state.setdefault('accessTokens', {}), state.setdefault('refreshTokens', {})
stt_tokens = state.setdefault('speechTokens', [])
codes, microsoft_codes, totp_attempts = {}, set(), {}
connections = []  # open STOMP connections


def save():
    os.makedirs(os.path.dirname(STATE_FILE), exist_ok=True)
    with open(STATE_FILE, 'w', encoding='utf-8') as f:
        json.dump(state, f, indent=1)


def now_iso():
    return datetime.now(timezone.utc).isoformat().replace('+00:00', 'Z')


def b64url(data):
    return base64.urlsafe_b64encode(data).decode().rstrip('=')


def user_by(key, value):
    return next((u for u in DATA['users'] if str(u[key]).lower() == str(value).lower()), None)


def totp(secret, step):
    key = base64.b32decode(secret.upper() + '=' * (-len(secret) % 8))
    digest = hmac.new(key, struct.pack('>Q', step), hashlib.sha1).digest()
    offset = digest[-1] & 0x0F
    return '%06d' % ((struct.unpack('>I', digest[offset:offset + 4])[0] & 0x7FFFFFFF) % 1000000)


def text_of(value, lang):
    return value.get(lang, value['en']) if isinstance(value, dict) else value


def mapping(mapping_id):
    return next((m for m in DATA['conversationMappings'] if str(m['id']) == str(mapping_id)), None)


def mapping_wire(m, lang, appointment=None):
    return {'id': m['id'], 'name': text_of(m['name'], lang), 'summaryFieldName': m['summaryFieldName'],
            'orderNo': m['orderNo'], 'isDefault': m['isDefault'],
            'isAppointmentCm': appointment is not None and str(appointment.get('mappingId')) == str(m['id']),
            'steps': [{'id': s['id'], 'value': text_of(s['value'], lang),
                       'questions': [{'id': q['id'], 'value': text_of(q['value'], lang)} for q in s['questions']]}
                      for s in m['steps']]}


WIRE_KEYS = ('appointmentId', 'meetingIssue', 'startTime', 'status', 'endTime', 'patientFullName', 'patientId',
             'numberOfParticipants', 'summary', 'appointmentStatus')


def appointment_wire(a):
    return {k: a.get(k) for k in WIRE_KEYS}


def find_appointment(uid, appointment_id):
    return next((a for a in state['appointments'].get(uid, []) if a['appointmentId'] == appointment_id), None)


def person_wire(p):
    name = {'firstName': p['firstName'], 'lastName': p['lastName'], 'family': p['lastName'],
            'text': (p['firstName'] + ' ' + p['lastName']).strip()}
    return {'id': p['id'], 'userId': p['userId'], 'name': name}


def sentences(a):
    return [line for line in a.get('transcript', []) if line.strip()]


def diarization(a):
    """Speaker turns: each utterance goes to the next of the talk's participants in turn."""
    speakers = max(1, int(a.get('numberOfParticipants') or 2))
    start = datetime.fromisoformat((a.get('startTime') or now_iso()).replace('Z', '+00:00'))
    result = []
    for i, line in enumerate(sentences(a)):
        sent = (start.timestamp() + i * 5)
        sent_at = datetime.fromtimestamp(sent, timezone.utc).isoformat().replace('+00:00', 'Z')
        result.append({'key': 'Speaker %d' % (i % speakers + 1),
                       'value': {'id': str(uuid.uuid5(uuid.NAMESPACE_URL, a['appointmentId'] + str(i))),
                                 'text': line, 'language': a.get('language', 'en'), 'sentAt': sent_at,
                                 'start': i * 5000}})
    return result


def answered(m, lines):
    """Checklist answers: the first line holding one of a question's keywords answers it."""
    found = []
    for step in (m or {}).get('steps', []):
        for q in step['questions']:
            line = next((l for l in lines if any(k in l.lower() for k in q['keywords'])), None)
            if line:
                found.append({'id': q['id'], 'patientAnswer': line})
    return found


def summary(a):
    lang = a.get('language', 'en')
    lines = sentences(a)
    m = mapping(a.get('mappingId'))
    sections = {}
    for step in (m or {}).get('steps', []):
        keywords = [k for q in step['questions'] for k in q['keywords']]
        hits = [l for l in lines if any(k in l.lower() for k in keywords)]
        sections[step['code']] = ' '.join(hits) if hits else DATA['notMentioned'][lang]
    turns = diarization(a)
    return {'appointmentName': a.get('meetingIssue'),
            'summary': ' '.join(lines[:2]),
            'customSummaries': {m['summaryFieldName']: sections} if m else {},
            'transcript': turns, 'transcriptWithRoles': turns}


def recognize(wav_files):
    """Joins the WAV chunks (their headers dropped) and hands the audio to pocketsphinx."""
    fmt, pcm = None, bytearray()
    for data in wav_files:
        pos = 12
        while pos + 8 <= len(data):
            cid, size = data[pos:pos + 4], struct.unpack('<I', data[pos + 4:pos + 8])[0]
            if cid == b'fmt ':
                fmt = data[pos + 8:pos + 24]
            elif cid == b'data':
                pcm += data[pos + 8:pos + 8 + size]
                break
            pos += 8 + size + (size & 1)
    if not fmt or not pcm:
        return []
    header = b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt + b'data' + struct.pack('<I', len(pcm))
    with tempfile.TemporaryDirectory() as tmp:
        raw, mono = os.path.join(tmp, 'in.wav'), os.path.join(tmp, 'mono.wav')
        open(raw, 'wb').write(header + pcm)
        if subprocess.run(['sox', raw, '-r', '16000', '-c', '1', '-b', '16', '-e', 'signed-integer', mono],
                          capture_output=True).returncode != 0:
            return []
        out = subprocess.run(['pocketsphinx_continuous', '-infile', mono, '-hmm', MODEL + '/en-us',
                              '-lm', MODEL + '/en-us.lm.bin', '-dict', MODEL + '/cmudict-en-us.dict',
                              '-logfn', '/dev/null'], capture_output=True, text=True)
    return [l.strip() for l in out.stdout.splitlines() if l.strip()]


def stomp_frame(command, headers, body=''):
    return command + '\n' + ''.join('%s:%s\n' % h for h in headers.items()) + '\n' + body + '\0'


def push(uid, destination, payload):
    """Sends payload to every open connection of the user subscribed to the destination."""
    sent = False
    for conn in list(connections):
        if conn.uid == uid and destination in conn.subscriptions:
            conn.send_text(stomp_frame('MESSAGE', {'destination': destination,
                                                   'subscription': conn.subscriptions[destination],
                                                   'message-id': str(uuid.uuid4()),
                                                   'content-type': 'application/json'}, json.dumps(payload)))
            sent = True
    return sent


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        sys.stderr.write('[stub] %s %s\n' % (self.headers.get('Host', ''), fmt % args))

    # --- plumbing -------------------------------------------------------------------------
    def reply(self, code, body=b'', content_type='application/json', headers=None):
        if not isinstance(body, (bytes, bytearray)):
            body = json.dumps(body).encode()
        self.send_response(code)
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        if code != 204:
            self.send_header('Content-Type', content_type)
            self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if code != 204 and self.command != 'HEAD':
            self.wfile.write(body)

    def error(self, code, message):
        self.reply(code, {'message': message})

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length', 0) or 0))

    def json_body(self):
        raw = self.body()
        return json.loads(raw) if raw.strip() else {}

    def bearer_user(self):
        token = (self.headers.get('Authorization') or '').removeprefix('Bearer ').strip()
        entry = access_tokens.get(token)
        return entry[0] if entry and entry[1] > time.time() else None

    def route(self, method):
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        self.host = (self.headers.get('Host') or '').split(':')[0]
        path = url.path.rstrip('/') or '/'
        for m, pattern, fn, needs_user in ROUTES:
            match = re.fullmatch(pattern, path)
            if m == method and match:
                if fn in UNLOCKED:  # long-running: they take the lock themselves where they touch state
                    return fn(self)
                if needs_user:
                    uid = self.bearer_user()
                    if not uid:
                        return self.error(401, 'Access token is invalid or expired')
                    with lock:
                        return fn(self, uid, *match.groups())
                with lock:
                    return fn(self, *match.groups())
        if method == 'HEAD':
            return self.reply(200)
        self.error(404, 'No route for %s %s' % (method, path))

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def do_PUT(self):
        self.route('PUT')

    def do_PATCH(self):
        self.route('PATCH')

    def do_DELETE(self):
        self.route('DELETE')

    def do_HEAD(self):
        self.route('HEAD')

    # --- sign-in --------------------------------------------------------------------------
    def sign_in_response(self, user, request, session=None):
        session = session or secrets.token_urlsafe(24)
        state['sessions'][session] = user['id']
        save()
        status = {'none': 'PASSED', 'verify': 'TOTP_VERIFICATION_REQUIRED', 'setup': 'TOTP_SETUP_REQUIRED'}[user['totp']]
        code = secrets.token_urlsafe(16)
        codes[code] = {'uid': user['id'], 'challenge': request.get('code_challenge'), 'session': session,
                       'usable': status == 'PASSED'}
        redirect = '%s?code=%s&state=%s' % (request.get('redirect_uri', ''), code, request.get('state') or '')
        return {'redirectUri': redirect if status != 'TOTP_SETUP_REQUIRED' else None, 'session': session,
                'twoFactorStatus': status, 'status': 'SUCCESS', 'message': None}

    def sign_in_password(self):
        request = self.json_body()
        email = request.get('email', '')
        if state['failures'].get(email.lower(), 0) >= 5:
            return self.error(400, 'Too many failed sign-in attempts')
        user = user_by('email', email)
        if not user or user['password'] != request.get('password'):
            state['failures'][email.lower()] = state['failures'].get(email.lower(), 0) + 1
            save()
            return self.error(400, 'Invalid username/password')
        if not user['active']:
            return self.error(400, 'User %s is not active' % email)
        state['failures'].pop(email.lower(), None)
        self.reply(200, self.sign_in_response(user, request))

    def sign_in_session(self):
        request = self.json_body()
        user = user_by('id', state['sessions'].get(request.get('session'), ''))
        if not user or not user['active']:
            return self.error(400, 'Access token is invalid or expired')
        self.reply(200, self.sign_in_response(user, request, request['session']))

    def microsoft_redirect(self):
        callback = self.json_body().get('callback_uri', '')
        self.reply(200, {'redirect_uri': 'https://%s/microsoft/authorize?redirect_uri=%s' % (self.host, quote(callback, safe=''))})

    def microsoft_page(self):
        """The stand-in's Microsoft sign-in page: it signs the configured account in at once."""
        code = secrets.token_urlsafe(16)
        microsoft_codes.add(code)
        self.reply(302, b'', 'text/plain', {'Location': '%s?code=%s' % (self.query.get('redirect_uri', ''), code)})

    def sign_in_microsoft(self):
        request = self.json_body()
        if request.get('auth_code') not in microsoft_codes:
            return self.error(400, 'Authorization code is expired')
        microsoft_codes.discard(request['auth_code'])
        account = os.environ.get('STUB_MICROSOFT_ACCOUNT', DATA['microsoftAccount'])
        user = user_by('email', account)
        if user and user['active']:
            return self.reply(200, self.sign_in_response(user, request))
        self.reply(202, {'microsoft_user_id': str(uuid.uuid5(uuid.NAMESPACE_DNS, account)), 'email': account,
                         'token': secrets.token_urlsafe(16), 'display_name': account.split('@')[0]})

    def issue_tokens(self, uid):
        access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
        for expired in [t for t, entry in access_tokens.items() if entry[1] < time.time()]:
            del access_tokens[expired]
        access_tokens[access] = (uid, time.time() + TOKEN_SECONDS)
        refresh_tokens[refresh] = uid
        save()
        self.reply(200, {'access_token': access, 'refresh_token': refresh, 'token_type': 'Bearer',
                         'expires_in': TOKEN_SECONDS})

    def oauth_token(self):
        form = {k: v[-1] for k, v in parse_qs(self.body().decode(), keep_blank_values=True).items()}
        if form.get('grant_type') == 'refresh_token':
            uid = refresh_tokens.pop(form.get('refresh_token', ''), None)
            save()
            return self.issue_tokens(uid) if uid else self.error(400, 'Access token is invalid or expired')
        entry = codes.get(form.get('code', ''))
        if not entry or not entry['usable']:
            return self.error(400, 'Authorization code is expired')
        if b64url(hashlib.sha256(form.get('code_verifier', '').encode()).digest()) != entry['challenge']:
            return self.error(400, 'Code verifier does not match the code challenge')
        del codes[form['code']]
        self.issue_tokens(entry['uid'])

    def whoami(self, uid):
        user = user_by('id', uid)
        self.reply(200, {'id': uid, 'email': user['email'], 'roles': ['DOCTOR'], 'signInCount': 1,
                         'tenantId': 'stand-in', 'properties': {}})

    def totp_check(self):
        request = self.json_body()
        session = request.get('session', '')
        user = user_by('id', state['sessions'].get(session, ''))
        if totp_attempts.get(session, 0) >= 5:
            return self.error(400, 'Maximum number of TOTP/Recovery code check attempts is reached')
        step = int(time.time() // 30)
        if not user or not user.get('totpSecret') or request.get('code') not in [totp(user['totpSecret'], step + d) for d in (-1, 0, 1)]:
            totp_attempts[session] = totp_attempts.get(session, 0) + 1
            return self.error(400, 'Verification code is wrong or TOTP is not set for user')
        for entry in codes.values():
            if entry['session'] == session:
                entry['usable'] = True
        self.reply(200, {})

    # --- consultation ---------------------------------------------------------------------
    def speech_token(self, uid):
        token = secrets.token_urlsafe(24)
        stt_tokens.append(token)
        del stt_tokens[:-20]
        save()
        self.reply(200, token.encode(), 'text/plain')

    def appointments(self, uid):
        self.reply(200, [appointment_wire(a) for a in state['appointments'].get(uid, [])])

    def appointment(self, uid):
        a = find_appointment(uid, self.query.get('appointmentId'))
        client = next((c for c in state['clients'].get(uid, []) if a and c['userId'] == a.get('patientId')), None)
        self.reply(200, {'data': {'appointmentDetails': appointment_wire(a),
                                  'patientDetails': {'firstName': client['firstName'], 'lastName': client['lastName']} if client else None}
                         if a else None})

    def report_summary(self, uid):
        a = find_appointment(uid, self.query.get('appointmentId'))
        self.reply(200, summary(a) if a else {})

    def delete_appointment(self, uid, appointment_id):
        state['appointments'][uid] = [a for a in state['appointments'].get(uid, []) if a['appointmentId'] != appointment_id]
        save()
        self.reply(200, {})

    def create_appointment(self, uid):
        request = self.json_body()
        a = {'appointmentId': str(uuid.uuid4()), 'meetingIssue': request.get('meetingIssue'),
             'patientFullName': request.get('patientName'), 'patientId': request.get('patientId'),
             'startTime': request.get('startTime') or now_iso(), 'endTime': request.get('endTime'), 'status': 32,
             'numberOfParticipants': None, 'appointmentStatus': 'STARTED', 'transcript': [],
             'mappingId': (request.get('conversationMappings') or [None])[0]}
        state['appointments'].setdefault(uid, []).append(a)
        save()
        self.reply(200, json.dumps(a['appointmentId']).encode(), 'text/plain')

    def upload_audio(self, uid):
        boundary = re.search(r'boundary="?([^";]+)"?', self.headers.get('Content-Type', ''))
        parts = {}
        for part in self.body().split(b'--' + boundary.group(1).encode()) if boundary else []:
            head, _, content = part.partition(b'\r\n\r\n')
            name = re.search(rb'name="?([^";\r\n]+)"?', head)
            if name:
                parts[name.group(1).decode()] = content[:-2] if content.endswith(b'\r\n') else content
        appointment_id = parts.get('appointmentId', b'').decode().strip()
        if not find_appointment(uid, appointment_id) or 'audio' not in parts:
            return self.error(400, 'Unknown appointment or no audio')
        folder = os.path.join(UPLOADS, appointment_id)
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, '%06d.wav' % len(os.listdir(folder))), 'wb') as f:
            f.write(parts['audio'])
        self.reply(200, {})

    def regenerate(self, uid):
        a = find_appointment(uid, self.query.get('appointmentId'))
        if not a or not mapping(self.query.get('conversationMappingId')):
            return self.error(400, 'Unknown appointment or conversation mapping')
        a['mappingId'] = int(self.query['conversationMappingId'])
        a['language'] = self.query.get('language', a.get('language', 'en'))
        save()
        self.reply(200, {'summary': summary(a), 'conversationMap': None})

    def update_patient(self, uid):
        a = find_appointment(uid, self.query.get('appointmentId'))
        if not a:
            return self.error(400, 'Unknown appointment')
        a['patientId'] = self.query.get('patientId')
        a['meetingIssue'] = a['patientFullName'] = self.query.get('meetingIssue')
        save()
        self.reply(200, {})

    def update_status(self, uid):
        a = find_appointment(uid, self.query.get('appointmentId'))
        if not a:
            return self.error(400, 'Unknown appointment')
        a['status'] = int(self.query.get('status', a['status']))
        a['appointmentStatus'] = 'STOPPED' if a['status'] == 128 else 'STARTED'
        a['endTime'] = self.query.get('endTime', a.get('endTime'))
        save()
        self.reply(200, {})

    def update_participants(self, uid):
        request = self.json_body()
        a = find_appointment(uid, request.get('appointmentId'))
        if not a:
            return self.error(400, 'Unknown appointment')
        a['numberOfParticipants'] = request.get('numberOfParticipants')
        save()
        self.reply(200, {'data': [a['appointmentId']]})

    def mappings(self, uid):
        self.reply(200, [mapping_wire(m, self.query.get('language', 'en')) for m in DATA['conversationMappings']])

    def appointment_mappings(self, uid):
        a = find_appointment(uid, self.query.get('appointmentId'))
        self.reply(200, [mapping_wire(m, self.query.get('language', 'en'), a) for m in DATA['conversationMappings']])

    def mapping_by_id(self, uid):
        m = mapping(self.query.get('id'))
        if not m:
            return self.error(404, 'Unknown conversation mapping')
        self.reply(200, mapping_wire(m, self.query.get('language', 'en')))

    def assign_mapping(self, uid):
        request = self.json_body()
        a, m = find_appointment(uid, request.get('appointmentId')), mapping(request.get('conversationMappingId'))
        if not a or not m:
            return self.error(400, 'Unknown appointment or conversation mapping')
        a['mappingId'] = m['id']
        save()
        self.reply(200, {'data': mapping_wire(m, a.get('language', 'en'), a)})

    # --- backend --------------------------------------------------------------------------
    def person(self, uid, person_user_id):
        user = user_by('id', person_user_id)
        if not user:
            return self.error(404, 'Unknown person')
        self.reply(200, person_wire({'id': 'p-' + user['id'], 'userId': user['id'], 'firstName': user['firstName'], 'lastName': user['lastName']}))

    def network(self, uid, person_user_id):
        self.reply(200, [person_wire(c) for c in state['clients'].get(person_user_id, [])])

    def managed_person(self, uid):
        request = self.json_body()
        name = request.get('name') or {}
        first = name.get('firstName') or (name.get('text') or '').split(' ')[0]
        last = name.get('family') or ' '.join((name.get('text') or '').split(' ')[1:])
        person_id = str(uuid.uuid4())
        for owner in request.get('managingUsers') or [uid]:
            state['clients'].setdefault(owner, []).append({'id': person_id, 'userId': person_id, 'firstName': first, 'lastName': last})
        save()
        self.reply(200, {'id': person_id, 'email': '', 'status': 'ACTIVE'})

    def translations(self, lang):
        self.reply(200, DATA['translations'].get(lang, {}))

    # --- speech, updates, logs ------------------------------------------------------------
    def speech_to_text(self):
        token = (self.headers.get('Authorization') or '').removeprefix('Bearer ').strip()
        if token not in stt_tokens:
            return self.error(401, 'Invalid speech token')
        lines = recognize([self.body()])
        self.reply(200, {'RecognitionStatus': 'Success' if lines else 'NoMatch', 'DisplayText': ' '.join(lines)})

    def latest_version(self):
        version = DATA['latestVersion']
        self.reply(200, {'version': version, 'downloadUrl': 'https://%s/desktop-app/HealthTalk-Desktop-%s.msi' % (self.host, version)})

    def installer(self, name):
        self.reply(200, ('stand-in installer %s\n' % name).encode(), 'application/octet-stream')

    def portal(self):
        self.reply(200, b'<html><body>Stand-in portal</body></html>', 'text/html')

    def loki(self):
        os.makedirs(os.path.dirname(LOKI_LOG), exist_ok=True)
        with open(LOKI_LOG, 'ab') as f:
            f.write(self.body() + b'\n')
        self.reply(204)

    # --- STOMP over websocket -------------------------------------------------------------
    def websocket(self):
        uid = self.bearer_user()
        if not uid or self.headers.get('Upgrade', '').lower() != 'websocket':
            return self.error(401, 'Access token is invalid or expired')
        accept = base64.b64encode(hashlib.sha1((self.headers['Sec-WebSocket-Key'] + '258EAFA5-E914-47DA-95CA-C5AB0DC85B11').encode()).digest()).decode()
        self.send_response(101)
        self.send_header('Upgrade', 'websocket')
        self.send_header('Connection', 'Upgrade')
        self.send_header('Sec-WebSocket-Accept', accept)
        self.end_headers()
        self.wfile.flush()
        conn = StompConnection(self, uid)
        connections.append(conn)
        try:
            conn.serve()
        finally:
            connections.remove(conn)
            self.close_connection = True


class StompConnection:
    def __init__(self, handler, uid):
        self.handler, self.uid, self.subscriptions = handler, uid, {}
        self.send_lock = threading.Lock()

    def send_text(self, text):
        data = text.encode()
        header = bytes([0x81]) + (bytes([len(data)]) if len(data) < 126 else
                                  bytes([126]) + struct.pack('>H', len(data)) if len(data) < 65536 else
                                  bytes([127]) + struct.pack('>Q', len(data)))
        with self.send_lock:
            try:
                self.handler.wfile.write(header + data)
                self.handler.wfile.flush()
            except OSError:
                pass

    def read_message(self):
        message, rfile = bytearray(), self.handler.rfile
        while True:
            head = rfile.read(2)
            if len(head) < 2:
                return None
            opcode, length = head[0] & 0x0F, head[1] & 0x7F
            if length == 126:
                length = struct.unpack('>H', rfile.read(2))[0]
            elif length == 127:
                length = struct.unpack('>Q', rfile.read(8))[0]
            mask = rfile.read(4) if head[1] & 0x80 else b'\0\0\0\0'
            payload = bytes(b ^ mask[i % 4] for i, b in enumerate(rfile.read(length)))
            if opcode == 8:
                return None
            if opcode == 9:
                with self.send_lock:
                    self.handler.wfile.write(bytes([0x8A, len(payload)]) + payload)
                    self.handler.wfile.flush()
                continue
            message += payload
            if head[0] & 0x80 and opcode in (0, 1, 2):
                return message.decode('utf-8', 'replace')

    def serve(self):
        while True:
            message = self.read_message()
            if message is None:
                return
            for frame in message.split('\0'):
                frame = frame.lstrip('\r\n')
                if frame:
                    head, _, body = frame.partition('\n\n')
                    lines = head.split('\n')
                    headers = dict(l.split(':', 1) for l in lines[1:] if ':' in l)
                    with lock:
                        self.on_frame(lines[0].strip(), headers, body)

    def on_frame(self, command, headers, body):
        if command in ('CONNECT', 'STOMP'):
            self.send_text(stomp_frame('CONNECTED', {'version': '1.2', 'heart-beat': '0,0'}))
        elif command == 'SUBSCRIBE':
            self.subscriptions[headers.get('destination', '')] = headers.get('id', '')
        elif command == 'SEND':
            payload = json.loads(body) if body.strip() else {}
            getattr(self, 'on_' + headers.get('destination', '').rsplit('/', 1)[-1].replace('-', '_'), lambda p: None)(payload)

    def appointment(self, payload):
        return find_appointment(self.uid, payload.get('callId') or payload.get('appointmentId'))

    def on_join_call(self, payload):
        a = self.appointment(payload)
        if a:
            a['language'] = payload.get('language', 'en')
            if payload.get('numberOfParticipants'):
                a['numberOfParticipants'] = payload['numberOfParticipants']
            save()

    def on_update_workflow_in_use(self, payload):
        a = self.appointment(payload)
        if a and mapping(payload.get('workflowType')):
            a['mappingId'] = int(payload['workflowType'])
            save()

    def on_send_message_to_call(self, payload):
        a = self.appointment(payload)
        text = (payload.get('messageText') or '').strip()
        if not a or not text:
            return
        a.setdefault('transcript', []).append(text)
        save()
        push(self.uid, '/user/queue/sendMessageToCall', {
            'messageText': text, 'messageId': payload.get('messageId') or str(uuid.uuid4()), 'callId': a['appointmentId'],
            'authorRoleName': 'Speaker', 'sentAt': payload.get('sentAt') or now_iso(), 'language': payload.get('language', 'en'),
            'faceToFace': str(payload.get('isFaceToFace', 'true')).lower() == 'true'})
        m = mapping(a.get('mappingId'))
        answers = answered(m, a['transcript'])
        answered_ids = {x['id'] for x in answers}
        push(self.uid, '/user/queue/sendWorkflowData', {
            'answeredQuestions': answers, 'lastAnsweredQuestion': answers[-1]['id'] if answers else None,
            'suggestedQuestions': [{'id': q['id'], 'question': text_of(q['value'], a.get('language', 'en'))}
                                   for s in (m or {}).get('steps', []) for q in s['questions'] if q['id'] not in answered_ids],
            'processedWorkflowType': m['id'] if m else 0})

    def on_process_stream(self, payload):
        a = self.appointment(payload)
        if a:
            threading.Thread(target=process_stream, args=(self.uid, a['appointmentId'], payload.get('language', 'en')), daemon=True).start()


def process_stream(uid, appointment_id, language):
    """Transcribes and diarizes the uploaded audio, then pushes the diarization and the summary."""
    folder = os.path.join(UPLOADS, appointment_id)
    chunks = [open(os.path.join(folder, f), 'rb').read() for f in sorted(os.listdir(folder))] if os.path.isdir(folder) else []
    lines = recognize(chunks) if chunks else []
    with lock:
        a = find_appointment(uid, appointment_id)
        if not a:
            return
        if lines:
            a['transcript'] = lines
        a['language'] = language
        save()
        turns, s = diarization(a), summary(a)
    for _ in range(20):  # the program may reconnect to hear the result
        with lock:
            if push(uid, '/user/queue/sendMultipleMessagesToCall', {'transcriptMessages': turns, 'appointmentName': a.get('meetingIssue')}):
                push(uid, '/user/queue/sendAppointmentSummary', {'summary': s, 'appointmentName': a.get('meetingIssue')})
                return
        time.sleep(0.5)


H = Handler
ROUTES = [
    ('POST', r'/signin/password', H.sign_in_password, False),
    ('POST', r'/signin/session', H.sign_in_session, False),
    ('POST', r'/signin/microsoft-redirect', H.microsoft_redirect, False),
    ('GET', r'/microsoft/authorize', H.microsoft_page, False),
    ('POST', r'/signin/microsoft', H.sign_in_microsoft, False),
    ('POST', r'/oauth/token', H.oauth_token, False),
    ('GET', r'/token/whoami', H.whoami, True),
    ('POST', r'/verification/totp/codecheck', H.totp_check, False),
    ('GET', r'/api/SpeechToText', H.speech_token, True),
    ('GET', r'/api/appointment/all', H.appointments, True),
    ('GET', r'/api/appointment', H.appointment, True),
    ('POST', r'/api/appointment', H.create_appointment, True),
    ('DELETE', r'/api/appointment/([^/]+)', H.delete_appointment, True),
    ('GET', r'/api/callreport/summary', H.report_summary, True),
    ('GET', r'/api/callreport/regenerate', H.regenerate, True),
    ('POST', r'/api/transcript/upload-audio', H.upload_audio, True),
    ('PATCH', r'/api/appointment/update-patient', H.update_patient, True),
    ('PATCH', r'/api/appointment/update-status', H.update_status, True),
    ('PUT', r'/api/appointment/update-participants', H.update_participants, True),
    ('PATCH', r'/api/appointment/assign-conversation-mapping', H.assign_mapping, True),
    ('GET', r'/api/conversationMapping', H.mappings, True),
    ('GET', r'/api/conversationMapping/appointment', H.appointment_mappings, True),
    ('GET', r'/api/conversationMapping/by-id', H.mapping_by_id, True),
    ('GET', r'/person/([^/]+)', H.person, True),
    ('GET', r'/person/([^/]+)/network/other', H.network, True),
    ('POST', r'/person/managed', H.managed_person, True),
    ('GET', r'/public/translation/lang/([a-z]+)', H.translations, False),
    ('POST', r'/speech/recognition/conversation/cognitiveservices/v1', H.speech_to_text, False),
    ('GET', r'/desktop-app/latest-version.json', H.latest_version, False),
    ('GET', r'/desktop-app/([^/]+\.msi)', H.installer, False),
    ('POST', r'/loki/api/v1/push', H.loki, False),
    ('GET', r'/ws', H.websocket, False),
    ('GET', r'/', H.portal, False),
]
UNLOCKED = (H.websocket, H.speech_to_text)


def main():
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.environ.get('STUB_TLS_PEM', os.path.join(BUILD, 'tls.pem')))
    server = ThreadingHTTPServer(('127.0.0.1', int(os.environ.get('STUB_PORT', '443'))), Handler)
    server.daemon_threads = True
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print('stand-in server on https://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
