#!/usr/bin/env python3
"""Stand-in for the feedback service, which cannot be had here: a small working replacement that
keeps the contract in the project's notes (users per access ID, tokens, trigger lists, user details,
surveys and answers) in memory, with its access IDs and surveys read from feedback_service_data.json.
It listens on 127.0.0.1 and prints one line per request (method, path, body).

Usage: python3 stubs/feedback_service.py PORT [DATA_FILE]
"""
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

BASE = "/api/v1/"
DATA_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "feedback_service_data.json")
with open(DATA_FILE) as data_file:
    DATA = json.load(data_file)

users = {}        # (access_id, user_id) -> the user's stored values
tokens = {}       # token -> (access_id, user_id)
registered = {}   # access_id -> triggers registered by the SDK
events = []       # (kind, survey_id, group_id, user key): shown, complete, dismiss, answer


def surveys_for(trigger=None, platform=None):
    return [s for s in DATA["surveys"]
            if (trigger is None or s["trigger"] == trigger) and (platform is None or platform in s["platforms"])]


def conditions_met(entry, properties):
    return all(str(properties.get(k)) == str(v) for k, v in entry.get("properties", {}).items())


def find_survey(survey_id, group_id):
    return next((s for s in DATA["surveys"]
                 if s["survey"]["survey_id"] == survey_id and s["survey"]["group_id"] == group_id), None)


def new_token(key):
    token = secrets.token_hex(16)
    tokens[token] = key
    return token


class Handler(BaseHTTPRequestHandler):

    def reply(self, status, data):
        body = json.dumps({"data": data}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self):
        url = urlsplit(self.path)
        path = unquote(url.path)[len(BASE):] if url.path.startswith(BASE) else None
        length = int(self.headers.get("Content-Length") or 0)
        text = self.rfile.read(length).decode() if length else ""
        print(self.command, url.path + ("?" + unquote(url.query) if url.query else ""), text, flush=True)
        if path is None:
            return self.reply(404, None)
        body = json.loads(text) if text else None
        auth = self.headers.get("Authorization", "")
        key = tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None

        if (self.command, path) == ("POST", "user") and body is not None:
            access_id = body.get("access_id")
            if access_id not in DATA["access_ids"]:
                return self.reply(401, None)
            key = (access_id, body.get("user_id"))
            users.setdefault(key, {"device": body, "attributes": {}})
            return self.reply(200, {"auth_token": new_token(key)})
        if key is None:
            return self.reply(401, None)
        user = users[key]
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}

        if (self.command, path) == ("POST", "user"):
            del tokens[auth[len("Bearer "):]]
            return self.reply(200, {"auth_token": new_token(key)})
        if (self.command, path) == ("GET", "user/triggers"):
            mine = surveys_for(platform=query.get("platform", "android"))
            return self.reply(200, {
                "triggers": sorted({s["trigger"] for s in mine if not s.get("properties")}),
                "all_triggers": sorted({s["trigger"] for s in DATA["surveys"]} | registered.get(key[0], set())),
                "trigger_with_events": [{"trigger": s["trigger"], "properties": s["properties"]}
                                        for s in mine if s.get("properties")]})
        if (self.command, path) == ("POST", "user/triggers"):
            registered.setdefault(key[0], set()).add(body["trigger"])
            return self.reply(200, {})
        if (self.command, path) == ("POST", "user/app-open"):
            user["last_app_open"] = self.date_time_string()
            return self.reply(200, {})
        if self.command == "PUT" and path in ("user/name", "user/email", "user/attribute", "user/attributes"):
            if path == "user/attribute":
                user["attributes"][body["filter"]] = {"value": body["filter_value"], "type": body["data_type"]}
            elif path == "user/attributes":
                user["properties"] = json.loads(body["properties"])
            else:
                user[path[len("user/"):]] = body["user_" + path[len("user/"):]]
            return self.reply(200, {})
        if self.command == "GET" and path.startswith("survey/user/"):
            properties = json.loads(query.get("properties") or "{}")
            for entry in surveys_for(path[len("survey/user/"):], query.get("platform", "android")):
                if conditions_met(entry, properties):
                    return self.reply(200, {"survey": entry["survey"], "questions": entry["questions"]})
            return self.reply(200, None)
        if (self.command, path) == ("POST", "survey/user/"):
            entry = find_survey(body.get("survey_id"), body.get("group_id"))
            valid = entry is not None and any(q["question_id"] == body.get("question_id") for q in entry["questions"])
            if valid:
                events.append(("answer", body["survey_id"], body["group_id"], key))
            return self.reply(200, {"valid_response": valid})
        if self.command == "POST" and path in ("survey/user/shown", "survey/user/mark-complete", "survey/user/dismiss"):
            events.append((path[len("survey/user/"):], body.get("survey_id"), body.get("group_id"), key))
            return self.reply(200, {})
        return self.reply(404, None)

    do_GET = do_POST = do_PUT = handle_any

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
