#!/usr/bin/env python3
"""Stand-in for the school's attendance server (the real one is not available here).

Serves, on 127.0.0.1, the server side of every ApiService call that the app makes, with the JSON
field names of the app's data classes:
  POST api/v1/login              accounts from accounts.json (username, password, school_id)
  POST api/v1/faces/enroll       stores a school's person (id, name, type, embedding, photo)
  GET  api/v1/faces/sync         the school's people with their embeddings and photos
  POST api/v1/identify           best cosine match above a threshold; attendance once a day
  POST api/v1/attendance/submit  attendance by emp_id and time; already_marked on repeat, 404 unknown
State lives in memory, or in the JSON file given by --state (read at start, written on change).
Usage: python3 stubs/server/server.py [--port 8000] [--accounts FILE] [--state FILE]
"""
import argparse, json, math, os, secrets, threading, time
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

MATCH_THRESHOLD = 0.6
HERE = os.path.dirname(os.path.abspath(__file__))


class Store:
    def __init__(self, accounts_file, state_file):
        with open(accounts_file) as f:
            self.accounts = json.load(f)
        self.state_file = state_file
        self.lock = threading.Lock()
        self.data = {"people": {}, "attendance": {}, "tokens": {}}
        if state_file and os.path.exists(state_file):
            with open(state_file) as f:
                self.data.update(json.load(f))

    def save(self):
        if self.state_file:
            with open(self.state_file, "w") as f:
                json.dump(self.data, f)

    def people(self, school_id):
        return self.data["people"].setdefault(school_id, {})

    def mark(self, school_id, emp_id, day, at):
        """Marks attendance once a person a day; returns (record, already_marked)."""
        key = f"{school_id}|{emp_id}|{day}"
        existing = self.data["attendance"].get(key)
        if existing:
            return existing, True
        record = {"id": secrets.token_hex(8), "marked_at": at}
        self.data["attendance"][key] = record
        return record, False


def cosine(a, b):
    if len(a) != len(b) or not a:
        return 0.0
    dot = sum(x * y for x, y in zip(a, b))
    na = math.sqrt(sum(x * x for x in a))
    nb = math.sqrt(sum(y * y for y in b))
    return dot / (na * nb) if na > 0 and nb > 0 else 0.0


def handler(store):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, status, body):
            data = json.dumps(body).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def body(self):
            length = int(self.headers.get("Content-Length") or 0)
            try:
                value = json.loads(self.rfile.read(length) or b"{}")
            except ValueError:
                return None
            return value if isinstance(value, dict) else None

        def do_GET(self):
            url = urlparse(self.path)
            if url.path == "/api/v1/faces/sync":
                school_id = (parse_qs(url.query).get("school_id") or [""])[0]
                with store.lock:
                    profiles = [dict(p) for p in store.people(school_id).values()]
                return self.reply(200, {"success": True, "profiles": profiles,
                                        "message": f"{len(profiles)} profile(s)"})
            self.reply(404, {"detail": "Not found"})

        def do_POST(self):
            path = urlparse(self.path).path
            body = self.body()
            if body is None:
                return self.reply(400, {"detail": "Invalid JSON body"})
            routes = {"/api/v1/login": self.login, "/api/v1/faces/enroll": self.enroll,
                      "/api/v1/identify": self.identify, "/api/v1/attendance/submit": self.submit}
            route = routes.get(path)
            if route is None:
                return self.reply(404, {"detail": "Not found"})
            with store.lock:
                status, reply = route(body)
                store.save()
            self.reply(status, reply)

        def login(self, body):
            for account in store.accounts:
                if account["username"] == body.get("username") and account["password"] == body.get("password"):
                    token = secrets.token_hex(16)
                    store.data["tokens"][token] = account["school_id"]
                    return 200, {"success": True, "token": token, "schoolId": account["school_id"],
                                 "message": "Login successful"}
            return 401, {"detail": "Invalid username or password"}

        def enroll(self, body):
            school_id, emp_id = str(body.get("school_id") or ""), str(body.get("emp_id") or "").strip()
            embedding = body.get("embedding")
            if not school_id or not emp_id or not isinstance(embedding, list) or not embedding:
                return 400, {"success": False, "message": "school_id, emp_id and embedding are required"}
            store.people(school_id)[emp_id.lower()] = {
                "emp_id": emp_id, "person_id": emp_id, "name": body.get("name") or emp_id,
                "person_type": body.get("person_type") or "student", "school_code": body.get("school_code") or "",
                "model_version": body.get("model_version") or "", "embedding": [float(x) for x in embedding],
                "photo_base64": body.get("photo_base64")}
            return 200, {"success": True, "message": f"Enrolled {body.get('name') or emp_id}"}

        def identify(self, body):
            school_id, embedding = str(body.get("schoolId") or ""), body.get("embedding") or []
            best, best_score = None, -1.0
            for person in store.people(school_id).values():
                score = cosine(embedding, person["embedding"])
                if score > best_score:
                    best, best_score = person, score
            if best is None or best_score < MATCH_THRESHOLD:
                return 200, {"matched": False, "message": "Face not recognized"}
            at = datetime.fromtimestamp((body.get("timestamp") or time.time() * 1000) / 1000)
            record, already = store.mark(school_id, best["emp_id"].lower(), at.strftime("%Y-%m-%d"), at.isoformat())
            return 200, {"matched": True, "personId": best["emp_id"], "personName": best["name"],
                         "personType": best["person_type"], "confidence": round(best_score, 4),
                         "attendanceMarked": not already, "attendanceAlreadyMarked": already,
                         "attendanceId": record["id"],
                         "message": "Attendance already marked today" if already else "Attendance marked"}

        def submit(self, body):
            emp_id, code, when = str(body.get("emp_id") or "").strip(), body.get("school_code") or "", str(body.get("time") or "")
            for school_id, people in store.data["people"].items():
                person = people.get(emp_id.lower())
                if person and (not code or not person["school_code"] or person["school_code"] == code):
                    record, already = store.mark(school_id, emp_id.lower(), when[:10], when)
                    return 200, {"success": True, "matched": True, "already_marked": already,
                                 "marked_at": record["marked_at"], "title": person["name"],
                                 "message": "Attendance already marked" if already else "Attendance recorded"}
            return 404, {"success": False, "matched": False, "message": f"Unknown emp_id {emp_id}"}

        def log_message(self, fmt, *args):
            print("server: " + fmt % args, flush=True)

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--accounts", default=os.path.join(HERE, "accounts.json"))
    parser.add_argument("--state", default=None)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler(Store(args.accounts, args.state)))
    print(f"attendance server stand-in on http://127.0.0.1:{args.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
