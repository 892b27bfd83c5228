#!/usr/bin/env python3
"""Stand-in server for everything the app calls over the network, for development and tests.

It stands in for Google's Routes API (POST /directions/v2:computeRoutes), the Places API (New)
text search (POST /v1/places:searchText) and the app's own backend under /api/ (sync, catalog,
share links, backups by phone, submissions, latest version, copilot). Routes are straight-line
legs times a road factor; places, sights and the route catalog come from data.json; the copilot,
transcription, speech and photo notes are plain rule-based stand-ins that answer from the request.
Python 3 standard library only; all state is kept in memory and lost on exit.

    python3 stubs/server/server.py [port]      # listens on 127.0.0.1:8787 by default
"""
import base64, html, io, itertools, json, math, re, secrets, sys, time, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import unquote, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
DATA = json.loads((Path(__file__).parent / "data.json").read_text())
PLACES = DATA["places"]
BY_NAME = {p["name"]: p for p in PLACES}
CATALOG = {r["id"]: r for r in DATA["catalog"]}
SIGHT_TYPES = {"sight", "state_park"}
STATES = {"CA": "California", "OR": "Oregon", "WA": "Washington", "UT": "Utah", "AZ": "Arizona", "NV": "Nevada"}

# Backend state. Trips, media and saved places are keyed by (phone digits, startedAt / timestamp / id).
EVENTS, SUBMITTED_PLACES, PROFILES = [], [], {}
TRIPS, MEDIA, SAVED, SHARES, IMAGES = {}, {}, {}, {}, {}
IDS = itertools.count(1)

# ---------------------------------------------------------------- geometry and search

ROAD_FACTOR, SPEED_KMH = {False: 1.2, True: 1.35}, {False: 90, True: 65}  # keyed by avoidHighways

def ll(d):
    return d["lat"], d["lng"]

def km(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (*a, *b))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 12742 * math.asin(math.sqrt(h))

def segment_km(p, a, b):
    """Distance from p to the segment a-b on a local flat projection (fine at these scales)."""
    k = math.cos(math.radians(p[0]))
    ax, ay, bx, by = (a[1] - p[1]) * k, a[0] - p[0], (b[1] - p[1]) * k, b[0] - p[0]
    dx, dy = bx - ax, by - ay
    t = max(0.0, min(1.0, -(ax * dx + ay * dy) / (dx * dx + dy * dy))) if dx or dy else 0.0
    return math.hypot(ax + t * dx, ay + t * dy) * 111.195

def near_line(line, within_km, types):
    """Places of the given types within within_km of the polyline, in order along it."""
    hits = []
    for p in PLACES:
        if types & set(p["types"]):
            d, i = min((segment_km(ll(p), a, b), i) for i, (a, b) in enumerate(zip(line, line[1:] or line)))
            if d <= within_km:
                hits.append((i, km(line[i], ll(p)), p))
    return [p for *_, p in sorted(hits, key=lambda t: t[:2])]

def nearest(point, types=None, within_km=math.inf):
    found = [p for p in PLACES if not types or types & set(p["types"])]
    best = min(found, key=lambda p: km(point, ll(p)))
    return best if km(point, ll(best)) <= within_km else None

def length_m(line):
    return sum(km(a, b) for a, b in zip(line, line[1:])) * 1000

SYNONYMS = {"camping": "campground", "camp": "campground", "campsite": "campground", "motel": "hotel",
            "lodging": "hotel", "lodge": "hotel", "inn": "hotel", "gas": "fuel", "cafe": "coffee",
            "espresso": "coffee", "viewpoint": "sight", "overlook": "sight", "sightseeing": "sight"}
STOP_WORDS = {"near", "the", "an", "in", "at", "of", "to", "me", "my", "around", "by", "and", "for", "find",
              "show", "some", "any", "best", "good", "place", "places", "spot", "spots", "with", "on", "stop"}

def tokens(text):
    out = set()
    for w in re.findall(r"[a-z0-9]+", text.lower()):
        if len(w) < 2 or w in STOP_WORDS:
            continue
        w = SYNONYMS.get(w, w)
        if len(w) > 3 and w.endswith("s") and not w.endswith("ss"):
            w = SYNONYMS.get(w[:-1], w[:-1])
        out.add(w)
    return out

for _p in PLACES:
    _p["_name"] = tokens(_p["name"])
    _p["_words"] = tokens(" ".join([_p["name"], _p["address"], *(t.replace("_", " ") for t in _p["types"])]))

def locate(phrase):
    """Places a phrase names: the exact name, else those whose name holds every word of it."""
    phrase = phrase.strip(" .!?\"'").lower()
    exact = [p for p in PLACES if p["name"].lower() == phrase]
    words = tokens(phrase)
    return exact or [p for p in PLACES if words and words <= p["_name"]]

def search(query, center=None, types=None):
    """Text search: "<what> near <place>" moves the center; ranked by matched words, then distance."""
    what, _, where = query.lower().partition(" near ")
    hit = locate(where) if where else None
    center = ll(hit[0]) if hit else center
    words, hits = tokens(what), []
    for p in PLACES:
        score = len(words & p["_words"])
        if (score or not words) and (not types or types & set(p["types"])):
            hits.append((-score, km(center, ll(p)) if center else 0, p))
    return [p for *_, p in sorted(hits, key=lambda t: t[:2])]

def encode_polyline(points):
    out, last = [], (0, 0)
    for lat, lng in points:
        cur = (round(lat * 1e5), round(lng * 1e5))
        for d in (cur[0] - last[0], cur[1] - last[1]):
            v = ~(d << 1) if d < 0 else d << 1
            while v >= 0x20:
                out.append(chr((0x20 | (v & 0x1F)) + 63))
                v >>= 5
            out.append(chr(v + 63))
        last = cur
    return "".join(out)

def place_json(p):
    """A place in the backend's shape (the app's PlaceResult)."""
    return {"name": p["name"], "address": p["address"], "lat": p["lat"], "lng": p["lng"],
            "website": p.get("website"), "phone": p.get("phone"), "photoUrl": None}

def sight_json(p):
    return {"name": p["name"], "lat": p["lat"], "lng": p["lng"], "description": p.get("description"), "imageUrl": None}

def phone_key(phone):
    digits = re.sub(r"\D", "", phone or "")
    return digits[-10:] or None

def store_image(b64):
    image_id = f"{next(IDS)}.jpg"
    IMAGES[image_id] = base64.b64decode(b64)
    return f"/media/{image_id}"

# ---------------------------------------------------------------- HTTP plumbing

HANDLERS = []

class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status

def handles(method, pattern):
    def register(fn):
        HANDLERS.append((method, re.compile(pattern + "$"), fn))
        return fn
    return register

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        path = urlsplit(self.path).path
        self.raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        for verb, pattern, fn in HANDLERS:
            match = pattern.match(path)
            if verb != method or not match:
                continue
            try:
                body = json.loads(self.raw) if self.raw and "json" in self.headers.get("Content-Type", "") else {}
                result = fn(self, body, *map(unquote, match.groups()))
            except HttpError as e:
                return self.send_json({"error": {"code": e.status, "message": str(e)}}, e.status)
            except (ValueError, KeyError, TypeError, IndexError, AttributeError) as e:
                return self.send_json({"error": {"code": 400, "message": f"bad request: {e!r}"}}, 400)
            if isinstance(result, tuple):
                return self.send_bytes(*result)
            return self.send_json(result) if result is not None else None
        self.send_json({"error": {"code": 404, "message": f"no route for {method} {path}"}}, 404)

    def send_bytes(self, data, content_type, status=200):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, obj, status=200):
        self.send_bytes(json.dumps(obj).encode(), "application/json; charset=utf-8", status)

    def start_lines(self):
        """Starts a newline-delimited JSON reply that ends when the connection closes."""
        self.send_response(200)
        self.send_header("Content-Type", "application/x-ndjson")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True

    def line(self, obj):
        self.wfile.write((json.dumps(obj) + "\n").encode())
        self.wfile.flush()

    def base(self):
        return "http://" + self.headers.get("Host", f"127.0.0.1:{PORT}")

# ---------------------------------------------------------------- Google Routes and Places stand-ins

@handles("POST", "/directions/v2:computeRoutes")
def compute_routes(h, b):
    waypoints = [b["origin"], *b.get("intermediates", []), b["destination"]]
    points = [(w["location"]["latLng"]["latitude"], w["location"]["latLng"]["longitude"]) for w in waypoints]
    avoid = bool((b.get("routeModifiers") or {}).get("avoidHighways"))
    legs, line = [], [points[0]]
    for a, c in zip(points, points[1:]):
        steps = max(1, min(200, int(km(a, c) / 2)))  # a vertex every ~2 km
        line += [(a[0] + (c[0] - a[0]) * i / steps, a[1] + (c[1] - a[1]) * i / steps) for i in range(1, steps + 1)]
        meters = round(km(a, c) * ROAD_FACTOR[avoid] * 1000)
        legs.append({"distanceMeters": meters, "duration": f"{round(meters / 1000 / SPEED_KMH[avoid] * 3600)}s"})
    total = sum(leg["distanceMeters"] for leg in legs)
    return {"routes": [{"legs": legs, "distanceMeters": total,
                        "duration": f"{round(total / 1000 / SPEED_KMH[avoid] * 3600)}s",
                        "polyline": {"encodedPolyline": encode_polyline(line)}}]}

@handles("POST", "/v1/places:searchText")
def search_text(h, b):
    if not (b.get("textQuery") or "").strip():
        raise HttpError(400, "textQuery is required")
    center = ((b.get("locationBias") or {}).get("circle") or {}).get("center")
    found = search(b["textQuery"], (center["latitude"], center["longitude"]) if center else None)
    places = []
    for p in found[: b.get("pageSize") or 20]:
        g = {"displayName": {"text": p["name"], "languageCode": "en"}, "formattedAddress": p["address"],
             "location": {"latitude": p["lat"], "longitude": p["lng"]}}
        g.update({k: p[f] for k, f in (("websiteUri", "website"), ("nationalPhoneNumber", "phone")) if f in p})
        places.append(g)
    return {"places": places} if places else {}

# ---------------------------------------------------------------- backend: sync, backups, profile, version

@handles("POST", "/api/events")
def events(h, b):
    EVENTS.append({"name": b["name"], "params": b.get("params") or {}, "phone": b.get("phone"), "at": b.get("at")})
    return {"ok": True}

@handles("POST", "/api/sync/trip")
def sync_trip(h, b):
    key = (phone_key(b.get("phone")), b["trip"]["startedAt"])
    old = TRIPS.get(key, {})
    TRIPS[key] = {**b["trip"], "points": b.get("points", old.get("points", []))}
    return {"ok": True}

@handles("POST", "/api/sync/places")
def sync_places(h, b):
    for p in b["places"]:
        SAVED[(phone_key(b.get("phone")), p["id"])] = p
    return {"ok": True, "count": len(b["places"])}

@handles("POST", "/api/sync/media")
def sync_media(h, b):
    key = (phone_key(b.get("phone")), b["media"]["timestamp"])
    MEDIA[key] = {**MEDIA.get(key, {}), **b["media"]}  # a later sync without bytes keeps the earlier ones
    return {"ok": True}

@handles("POST", "/api/backup")
def backup(h, b):
    phone = phone_key(b["phone"]) or ""
    if not phone:
        raise HttpError(400, "phone is required")
    trips = sorted((t for (p, _), t in TRIPS.items() if p == phone and len(t["points"]) >= 2),
                   key=lambda t: t["startedAt"])
    media = [m for (p, _), m in MEDIA.items() if p == phone and m.get("imageBase64")]
    return {"trips": [{"name": t.get("name"), "startedAt": t["startedAt"], "endedAt": t.get("endedAt"),
                       "points": [p[:3] for p in t["points"]]} for t in trips],
            "media": [{k: m.get(k) for k in ("timestamp", "imageBase64", "lat", "lng", "description")} for m in media]}

@handles("POST", "/api/profile")
def profile(h, b):
    if not (b["name"].strip() and phone_key(b["phone"])):
        raise HttpError(400, "name and phone are required")
    PROFILES[phone_key(b["phone"])] = {"name": b["name"].strip(), "phone": b["phone"], "at": time.time()}
    return {"ok": True}

@handles("POST", "/api/places/submit")
def submit_place(h, b):
    if not b["name"].strip() or not (-90 <= b["lat"] <= 90 and -180 <= b["lng"] <= 180):
        raise HttpError(400, "a name and valid coordinates are required")
    SUBMITTED_PLACES.append({**b, "status": "pending review"})
    return {"ok": True, "status": "pending review"}

@handles("GET", "/api/version")
def version(h, b):
    return {"versionCode": 94, "versionName": "0.75.0"}

@handles("GET", "/api/stored")
def stored(h, b):
    """Counts of what the server holds, for tests."""
    return {"events": len(EVENTS), "trips": len(TRIPS), "media": len(MEDIA), "places": len(SAVED),
            "profiles": len(PROFILES), "submittedPlaces": len(SUBMITTED_PLACES), "shares": len(SHARES),
            "catalog": len(CATALOG)}

# ---------------------------------------------------------------- backend: catalog, shares, media files

def route_json(r, base):
    line = [tuple(p[:2]) for p in r["points"]]
    meters = length_m(line) * ROAD_FACTOR[False]
    mps = {"direct": 29.1, "scenic": 20.1, "offroad": 11.2}.get(r["routeType"], 15.6)  # as the app's planner
    absolute = lambda url: base + url if url and url.startswith("/") else url
    return {"id": r["id"], "name": r["name"], "description": r.get("description"), "region": r.get("region"),
            "routeType": r["routeType"], "distanceMiles": round(meters / 1609.344),
            "estHours": round(meters / mps / 3600, 1), "thumbnailUrl": absolute(r.get("thumbnailUrl")),
            "mediaUrls": [absolute(u) for u in r.get("mediaUrls", [])]}

def catalog_entry(route_id):
    if route_id not in CATALOG:
        raise HttpError(404, f"no catalog route {route_id}")
    return CATALOG[route_id]

@handles("GET", "/api/catalog")
def catalog(h, b):
    return {"routes": [route_json(r, h.base()) for r in CATALOG.values()]}

@handles("GET", "/api/catalog/([^/]+)")
def catalog_route(h, b, route_id):
    r = catalog_entry(route_id)
    return {"route": route_json(r, h.base()), "points": [p[:2] for p in r["points"]]}

@handles("GET", "/api/catalog/([^/]+)/sights")
def catalog_sights(h, b, route_id):
    return {"sights": [sight_json(BY_NAME[n]) for n in catalog_entry(route_id)["sights"] if n in BY_NAME]}

@handles("POST", "/api/catalog/submit")
def submit_trip(h, b):
    line = [tuple(p[:2]) for p in b["points"]]
    if len(line) < 2 or not b["name"].strip():
        raise HttpError(400, "a name and at least two points are required")
    line = line[:: max(1, len(line) // 400)] + line[-1:]  # thin long recordings
    photos = [store_image(m["imageBase64"]) for m in b.get("media", []) if m.get("imageBase64")]
    home = nearest(line[0], within_km=150)
    state = re.search(r"\b(CA|OR|WA|UT|AZ|NV)\b", home["address"]) if home else None
    route_id = f"library-{next(IDS)}"
    CATALOG[route_id] = {"id": route_id, "name": b["name"].strip(), "description": b.get("description"),
                         "region": STATES[state[1]] if state else None, "routeType": b.get("routeType") or "mixed",
                         "points": line, "sights": [p["name"] for p in near_line(line, 5, SIGHT_TYPES)[:8]],
                         "thumbnailUrl": photos[0] if photos else None, "mediaUrls": photos}
    return {"ok": True, "id": route_id}

@handles("POST", "/api/share")
def share(h, b):
    share_id = secrets.token_urlsafe(6)
    SHARES[share_id] = {"trip": b["trip"], "points": [p[:2] for p in b.get("points", [])],
                        "photos": [(store_image(m["imageBase64"]), m.get("description"))
                                   for m in b.get("media", []) if m.get("imageBase64")],
                        "recipient": b.get("recipient"), "cast": b.get("cast", [])}
    return {"url": f"{h.base()}/share/{share_id}"}

@handles("GET", "/share/([^/]+)")
def share_page(h, b, share_id):
    if share_id not in SHARES:
        raise HttpError(404, "this share link does not exist")
    s = SHARES[share_id]
    trip, line = s["trip"], s["points"]
    name = html.escape(trip.get("name") or "A trip")
    hours = ((trip.get("endedAt") or trip["startedAt"]) - trip["startedAt"]) / 3.6e6
    svg = ""
    if len(line) > 1:
        lats, lngs = [p[0] for p in line], [p[1] for p in line]
        k = math.cos(math.radians(sum(lats) / len(lats)))
        span = max((max(lngs) - min(lngs)) * k, max(lats) - min(lats), 1e-6)
        pts = " ".join(f"{(lng - min(lngs)) * k / span * 380 + 10:.1f},{(max(lats) - lat) / span * 380 + 10:.1f}"
                       for lat, lng in line)
        svg = f'<svg viewBox="0 0 400 400" width="400"><polyline points="{pts}" fill="none" stroke="#1565c0" stroke-width="3"/></svg>'
    photos = "".join(f'<figure><img src="{url}" width="400"><figcaption>{html.escape(note or "")}</figcaption></figure>'
                     for url, note in s["photos"])
    page = (f'<!doctype html><meta charset="utf-8"><title>{name}</title><h1>{name}</h1>'
            f'<p>{time.strftime("%B %d, %Y", time.gmtime(trip["startedAt"] / 1000))} · '
            f'{length_m(line) / 1609.344:.1f} mi · {hours:.1f} h · {len(s["photos"])} photos</p>{svg}{photos}')
    return page.encode(), "text/html; charset=utf-8"

@handles("GET", "/media/([^/]+)")
def media_file(h, b, image_id):
    if image_id not in IMAGES:
        raise HttpError(404, "no such image")
    return IMAGES[image_id], "image/jpeg"

# ---------------------------------------------------------------- backend: enrichment, federal campgrounds

@handles("POST", "/api/enrich")
def enrich(h, b):
    line = [tuple(p[:2]) for p in b["points"]]
    if not line:
        raise HttpError(400, "points are required")
    sights = near_line(line, 15, SIGHT_TYPES)[:10]
    start, end = (nearest(p, {"town"}, 100) for p in (line[0], line[-1]))
    start, end = (p["name"] if p else None for p in (start, end))
    name = f"{start} to {end}" if start and end and start != end else f"Around {start or end or 'the loop'}"
    about = f"About {length_m(line) * ROAD_FACTOR[False] / 1609.344:.0f} mi"
    return {"sights": [sight_json(p) for p in sights], "name": name,
            "description": about + (f" past {', '.join(p['name'] for p in sights[:3])}." if sights else ".")}

@handles("POST", "/api/campgrounds/federal")
def federal_campgrounds(h, b):
    center = (b["lat"], b["lng"]) if b.get("lat") is not None and b.get("lng") is not None else None
    found = search(b.get("query") or "", center, {"federal_campground"})
    if center and not b.get("query"):
        found = [p for p in found if km(center, ll(p)) <= 150]
    return {"places": [place_json(p) for p in found[:20]]}

# ---------------------------------------------------------------- backend: speech, transcription, photo notes

@handles("POST", "/api/tts")
def tts(h, b):
    seconds = min(30.0, max(0.3, len(b["text"].split()) * 0.35))  # silence as long as reading the text
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setparams((1, 2, 8000, 0, "NONE", "not compressed"))  # mono, 16-bit, 8 kHz
        w.writeframes(b"\0\0" * int(8000 * seconds))
    return buf.getvalue(), "audio/wav"

@handles("POST", "/api/transcribe")
def transcribe(h, b):
    if not h.raw:
        raise HttpError(400, "empty upload")
    return {"text": f"(stand-in transcript of {len(h.raw)} bytes of audio)"}

@handles("POST", "/api/media/describe")
def describe_media(h, b):
    here = (b["lat"], b["lng"])
    spot = nearest(here)
    d = km(here, ll(spot))
    where = (f"at {spot['name']}" if d < 1 else f"{d:.0f} km from {spot['name']}" if d < 30
             else f"at {here[0]:.4f}, {here[1]:.4f}")
    activity = {"walk": " on a walk", "drive": " on a drive"}.get(b.get("activityType"), "")
    parts = [f"{'Photo' if b.get('imageBase64') else 'Clip'} taken{activity} on {b['timestamp']} {where}"]
    if b.get("nearHome"):
        parts.append("close to home")
    if b.get("journeyCue"):
        parts.append(b["journeyCue"])
    return {"description": ", ".join(parts) + "."}

# ---------------------------------------------------------------- backend: copilot chat

@handles("POST", "/api/chat")
def chat(h, b):
    turns, stops, here = b.get("turns") or [], b.get("stops") or [], b.get("here")
    text = next((t["content"] for t in reversed(turns) if t.get("role") == "user"), "")
    h.start_lines()
    h.line({"progress": "Reading your message…"})
    try:
        reply = copilot(text, stops, here, lambda message: h.line({"progress": message}))
    except (ValueError, KeyError, TypeError, IndexError) as e:
        reply = {"reply": f"Something went wrong: {e!r}", "mutations": [], "question": None, "options": []}
    h.line(reply)

def copilot(text, stops, here, progress):
    """Turns plain requests into the route mutations the app applies; otherwise asks what to do."""
    said = " ".join(text.split()).rstrip(".!? ")  # matched case-insensitively, echoed as typed
    anchor = ll(stops[-1]) if stops else ll(here) if here else None

    def answer(reply="", *mutations, question=None, options=()):
        return {"reply": reply, "mutations": list(mutations), "question": question, "options": list(options)[:6]}

    def point_of(phrase):
        phrase = phrase.strip(" .").lower()
        if phrase in ("me", "here", "my location", "my current location", "current location"):
            return ll(here) if here else None
        if m := re.fullmatch(r"stop (\d+)", phrase):
            return ll(stops[int(m[1]) - 1]) if 0 < int(m[1]) <= len(stops) else None
        stop = next((s for s in stops if s["name"].lower() == phrase), None)
        hit = [stop] if stop else locate(phrase)
        return ll(hit[0]) if hit else None

    def pick(name, chip):
        """The one place a name means, or else a question with chips (chip(place) -> text)."""
        progress(f"Looking up {name}…")
        found = sorted(locate(name), key=lambda p: km(anchor, ll(p)) if anchor else 0)
        if len(found) == 1:
            return found[0], None
        if found:
            return None, answer(question=f"Which {name}?", options=[chip(p) for p in found])
        guesses = search(name, anchor)[:4] or (sorted(PLACES, key=lambda p: km(anchor, ll(p)))[:4] if anchor else [])
        return None, answer(question=f"I couldn't find {name}. Did you mean one of these?",
                            options=[chip(p) for p in guesses])

    def stop_mutation(p, position=None):
        m = {"type": "add_stop", "name": p["name"], "lat": p["lat"], "lng": p["lng"], "position": position,
             "website": p.get("website"), "phone": p.get("phone")}
        return {**m, "kind": "sight", "stayMinutes": 45} if "sight" in p["types"] else m

    if m := re.search(r'pinned the pre-built route "([^"]+)"', text):
        route = next((r for r in CATALOG.values() if r["name"] == m[1]), None)
        if route:
            progress(f"Laying out {route['name']}…")
            sights = [BY_NAME[n] for n in route["sights"] if n in BY_NAME]
            info = route_json(route, "")
            return answer(f"{route['name']}: {len(sights)} stops over about {info['distanceMiles']} mi, "
                          f"{info['estHours']} h of driving. Tap a stop to pick where to stay.",
                          {"type": "set_route_name", "name": route["name"]}, *map(stop_mutation, sights))
    if re.fullmatch(r"(please )?(clear|reset|empty|start over)( the| my)?( route| trip| stops)?", said, re.I):
        return answer("Cleared the route.", {"type": "clear_route"})
    if m := re.fullmatch(r"(?:remove|delete|drop) stop (?:#|number )?(\d+)", said, re.I):
        n = int(m[1])
        if 0 < n <= len(stops):
            return answer(f"Removed {stops[n - 1]['name']}.", {"type": "remove_stop", "position": n})
        return answer(question=f"There is no stop {n}. Which one should I remove?",
                      options=[f"Remove stop {i}" for i in range(1, len(stops) + 1)])
    if m := re.fullmatch(r"(?:replace|swap|change) stop (?:#|number )?(\d+) (?:with|for|to) (.+)", said, re.I):
        n = int(m[1])
        if not 0 < n <= len(stops):
            return answer(question=f"There is no stop {n}. Which one should I replace?",
                          options=[f"Replace stop {i} with {m[2]}" for i in range(1, len(stops) + 1)])
        place, ask = pick(m[2], lambda p: f"Replace stop {n} with {p['name']}")
        if ask:
            return ask
        return answer(f"Replaced {stops[n - 1]['name']} with {place['name']}.",
                      {"type": "update_stop", "position": n, "name": place["name"], "lat": place["lat"],
                       "lng": place["lng"]})
    if m := re.search(r"\b(avoid|no|skip|without|use|allow|take) (the )?(highways|freeways|interstates)\b", said, re.I):
        avoid = m[1].lower() in ("avoid", "no", "skip", "without")
        return answer("Avoiding highways from now on." if avoid else "Highways are back in.",
                      {"type": "set_route_style", "avoidHighways": avoid})
    if m := re.match(r"(?:name|call|title|rename) (?:the |my |this )?(?:trip|route)(?: to| as)? (.+)", said, re.I):
        name = m[1].strip(" .!\"'")
        return answer(f"Named the trip “{name}”.", {"type": "set_route_name", "name": name})
    if re.search(r"\b(catalog|pre-?built|trips|routes)\b", said, re.I) and re.search(r"\b(show|list|browse|see|any|catalog)\b", said, re.I):
        words = tokens(said) - {"list", "browse", "see", "trip", "route", "catalog", "pre", "built", "prebuilt"}
        routes = [r for r in CATALOG.values()
                  if words & tokens(" ".join(filter(None, (r["name"], r.get("region"), r.get("description")))))]
        routes = routes or list(CATALOG.values())
        return answer(f"{len(routes)} catalog trip{'s' * (len(routes) != 1)} to look at.",
                      {"type": "show_trips", "ids": [r["id"] for r in routes]})
    if m := re.fullmatch(r"(?:stay|sleep|camp|overnight|lodge)(?: at| in)? (.+?)(?: on)? night (\d+)", said, re.I):
        if not stops:
            return answer(question="Which stops are you driving? Add one first, then pick where to stay.",
                          options=["Show trips"])
        night, total, position = int(m[2]), 0, len(stops)
        for i, s in enumerate(stops, 1):  # night N belongs to the stop whose nights cover it
            total += max(s.get("nights") or 0, 0)
            if night <= total:
                position = i
                break
        place, ask = pick(m[1], lambda p: f"Stay at {p['name']} on night {night}")
        if ask:
            return ask
        return answer(f"Night {night}: {place['name']}, near {stops[position - 1]['name']}.",
                      {"type": "set_lodging", "position": position, "name": place["name"], "lat": place["lat"],
                       "lng": place["lng"], "website": place.get("website"), "phone": place.get("phone")})
    if m := re.match(r"suggest sightseeing stops along the drive from (.+?) to (.+?)\. ", text + " ", re.I):
        start, end = point_of(m[1]), point_of(m[2])
        if start and end:
            progress("Looking along the drive…")
            sights = near_line([start, end], 20, SIGHT_TYPES)[:8]
            if sights:
                return answer(f"{len(sights)} sights along the way. Pick the ones to add.",
                              {"type": "show_places", "places": [place_json(p) for p in sights]})
            return answer(f"I found no sights within 20 km of the drive to {m[2]}.")
    if m := re.fullmatch(r"(?:find|show|search for|search|look for|any) (.+?) (?:near|around|by|close to) (.+)", said, re.I):
        center = point_of(m[2])
        if center is None:
            return answer(question=f"Where is {m[2]}?", options=[f"Find {m[1]} near {s['name']}" for s in stops] or
                          [f"Find {m[1]} near me"])
        progress(f"Searching for {m[1]} near {m[2]}…")
        found = [p for p in search(m[1], center) if km(center, ll(p)) <= 200][:8]
        if found:
            return answer(f"Found {len(found)} near {m[2]}.", {"type": "show_places", "places": [place_json(p) for p in found]})
        return answer(question=f"Nothing like {m[1]} within 200 km of {m[2]}. Try something else?",
                      options=[f"Find {kind} near {m[2]}" for kind in ("camping", "hotels", "coffee", "fuel")])
    if m := re.fullmatch(r"add (.+?) to my (?:planned )?trips", said, re.I):
        route = next((r for r in CATALOG.values() if r["name"].lower() == m[1].strip(" \"'").lower()), None)
        if route:
            return answer(f"Added {route['name']} to your planned trips.", {"type": "add_prebuilt_route", "id": route["id"]})
    if m := re.fullmatch(r"add (.+?)(?: (?:as|at) (?:stop|position) #?(\d+))?", said, re.I):
        name = re.sub(r" (to|on) (the |my )?(route|trip)$", "", m[1], flags=re.I)
        position = int(m[2]) if m[2] else None
        suffix = f" as stop {position}" if position else ""
        place, ask = pick(name, lambda p: f"Add {p['name']}{suffix}")
        if ask:
            return ask
        where = f"as stop {position}" if position else f"as stop {len(stops) + 1}"
        return answer(f"Added {place['name']} {where}.", stop_mutation(place, position))
    near_to = f"near {stops[-1]['name']}" if stops else "near me"
    return answer(question="I can add or remove stops, find places near a stop, pick where to stay each night, "
                           "avoid highways, name the trip or show catalog trips. What would you like?",
                  options=["Show trips", f"Find camping {near_to}", "Avoid highways", "Clear the route"])

if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    print(f"Stand-in server on http://127.0.0.1:{PORT}/ (backend under /api/)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
