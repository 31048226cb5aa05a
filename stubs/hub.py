# Stand-in for the hub's HTTP interface (a device that these machines lack).
import base64, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

AUTH = 'Basic ' + base64.b64encode(b'user:pass').decode()
ring, index = ['0'] * 200, 0


class Hub(BaseHTTPRequestHandler):
    def do_GET(self):
        global ring, index
        body = ''
        if self.headers['Authorization'] != AUTH:
            return self.send_error(401)
        if self.path == '/1?XB=M=1':
            ring, index = ['0'] * 200, 0
        elif self.path.startswith('/3?') and self.path.endswith('=I=3'):
            for c in self.path[3:-4] + '06':
                ring[index] = c
                index = (index + 1) % 200
        elif self.path == '/buffstatus.xml':
            body = '<response><BS>%s%02X</BS></response>' % (''.join(ring), index)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(body.encode())

    def log_message(self, *args):
        pass


server = HTTPServer(('localhost', int(sys.argv[1]) if len(sys.argv) > 1 else 25105), Hub)
print('hub stand-in listening', flush=True)
server.serve_forever()
