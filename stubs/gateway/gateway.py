#!/usr/bin/env python3
"""Stand-in replacement of the app's HTTP gateway, written from the app's callers alone (AuthManager,
DbManager, AiService, ToolExecutor, ComplianceManager, AndroidUpdateManager and the ui/ JSON readers).
Python 3 standard library only; the README says how runs and tests start it.

    python3 stubs/gateway/gateway.py --port 0 [--state-dir DIR] [--config FILE.json]

Binds 127.0.0.1, prints one line "PORT <n>" once listening, serves until killed. State lives in memory
(and in DIR/state.json with --state-dir). Stand-ins inside: the SMS sender (codes go to stderr and
GET /__admin/sms), the payment provider (orders stay pending, never paid; mock completion refused), the
language model (model.py) and web search (search_docs.json). Test hooks live under /__admin/ only.
"""
import argparse, copy, hashlib, hmac, json, os, re, secrets, sys, threading, time
from collections import deque
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote_plus, urlsplit

sys.dont_write_bytecode = True  # leave no __pycache__ beside the stub
import model  # noqa: E402

HERE = os.path.dirname(os.path.abspath(__file__))
TITLES = {"privacy": "查维维隐私政策", "terms": "查维维用户服务协议", "permissions": "权限、SDK与外部服务清单"}
WO_STATUSES = ("open", "diagnosing", "repairing", "verifying", "completed", "abandoned")
Z64 = "0" * 64
DEFAULTS = {
    "registrationEnabled": True,
    "legal": {"privacyVersion": "2026-09-16", "termsVersion": "2026-09-16", "permissionsVersion": "2026-09-16",
              "manifestAvailable": True, "documents": {"privacy": True, "terms": True, "permissions": True}},
    "filingStatus": {"appFilingNumber": {"kind": "number", "display": "粤ICP备0000000000号-2A"},
                     "publicSecurityFilingNumber": {"kind": "pending", "display": "办理中"},
                     "algorithmFilingNumber": {"kind": "not-applicable", "display": "不适用"}},
    "update": {"release": "none", "versionCode": 36, "checkFails": False, "validateAllowed": True,
               "validateReason": "release_paused", "storeUrl": "https://store.example/apps/repair-assistant",
               "package": {"url": "https://updates.example/app-36.apk", "size": 1048576, "sha256": Z64, "signer_sha256": Z64}},
    "aiProviders": [{"id": "deepseek", "name": "DeepSeek", "enabled": True, "default": True},
                    {"id": "qwen", "name": "通义千问", "enabled": True}],
    "payment": {"alipay": True, "wechat": True, "mock": False},
    "pricingCatalog": True,
    "products": [
        {"id": "pro_month", "name": "专业月卡", "kind": "subscription", "priceMinor": 1990, "membershipDays": 30,
         "professionalCaseQuota": 10, "quotaPeriodCount": 1},
        {"id": "pro_year", "name": "专业年卡", "kind": "subscription", "priceMinor": 19900, "membershipDays": 360,
         "professionalCaseQuota": 10, "quotaPeriodCount": 12},
        {"id": "ticket_5", "name": "单次工单包", "kind": "ticket", "priceMinor": 990, "membershipDays": 90,
         "professionalCaseQuota": 5, "purchaseLimit": "每月限购 3 次"}],
    "trialWorkOrderUnits": 3, "trialDays": 30,
    "basicRoundsPerWorkOrder": 6, "deepUpgradeUnits": 1, "deepUpgradeRounds": 20, "databaseDailyQueries": 200,
}
CFG, START, S, LOG = {}, {}, {}, deque(maxlen=400)
LOCK = threading.RLock()
TABLES = json.load(open(os.path.join(HERE, "boards.json"), encoding="utf-8"))["tables"]
DOCS = json.load(open(os.path.join(HERE, "search_docs.json"), encoding="utf-8"))["documents"]
STATE_DIR = None


class Err(Exception):
    def __init__(self, status, message, code, **extra):
        super().__init__(message)
        self.status, self.message, self.code, self.extra = status, message, code, extra

    def body(self, ai):
        if ai:  # AiService reads {"error": {code, message, details}}
            return {"ok": False, "message": self.message, "error": dict(code=self.code, message=self.message, **self.extra)}
        return dict(ok=False, code=self.code, message=self.message, error=self.message, **self.extra)


def now():
    return time.time()


def iso(t=None):
    return datetime.fromtimestamp(now() if t is None else t, timezone.utc).isoformat(timespec="seconds")


def merge(base, extra):
    for k, v in (extra or {}).items():
        if isinstance(v, dict) and isinstance(base.get(k), dict):
            merge(base[k], v)
        else:
            base[k] = copy.deepcopy(v)
    return base


def txt(b, key, limit=4000):
    v = b.get(key)
    return ("" if v is None else str(v).strip())[:limit]


def seq(name):
    S["seq"][name] = S["seq"].get(name, 0) + 1
    return S["seq"][name]


def sign(*parts):
    return hmac.new(bytes.fromhex(S["secret"]), ":".join(map(str, parts)).encode(), hashlib.sha256).hexdigest()


def reset():
    CFG.clear(), S.clear(), LOG.clear()
    merge(merge(CFG, DEFAULTS), START)
    S.update({k: {} for k in ("seq", "users", "phones", "tokens", "sms", "orders", "idem", "confirmations", "threads",
                              "payments", "rounds", "assignments")}, updateResults=[], secret=secrets.token_hex(32))


def save():
    if STATE_DIR:
        os.makedirs(STATE_DIR, exist_ok=True)
        with open(os.path.join(STATE_DIR, "state.tmp"), "w", encoding="utf-8") as f:
            json.dump(S, f, ensure_ascii=False)
        os.replace(os.path.join(STATE_DIR, "state.tmp"), os.path.join(STATE_DIR, "state.json"))


ROUTES = []


def route(method, pattern, auth=False):
    def deco(fn):
        ROUTES.append((method, re.compile("^" + pattern + "$"), fn, auth))
        return fn
    return deco


class Req:
    def __init__(self, body, query, headers):
        self.body, self.query, self.headers, self.user, self.token, self.log = body, query, headers, None, None, {}


def dispatch(method, path, query, headers, body, raw):
    with LOCK:
        entry, r, ai = None, None, path.endswith("/ai/chat/completions")
        if not path.startswith("/__admin/"):
            entry = {"n": seq("request"), "at": iso(), "method": method, "path": path, "query": query,
                     "headers": dict(headers.items()), "body": body if body is not None else raw.decode("utf-8", "replace")}
            LOG.append(entry)
        try:
            hit = next(((fn, m, auth) for meth, rx, fn, auth in ROUTES for m in [rx.match(path)] if m and meth == method), None)
            if not hit:
                raise Err(404, f"未知接口 {method} {path}", "NOT_FOUND")
            if not isinstance(body, dict):
                raise Err(400, "请求体不是 JSON 对象", "BAD_JSON")
            fn, m, auth = hit
            r = Req(body, query, headers)
            if auth:
                r.user, r.token = authenticate(headers)
                check_correlation(headers, r.user)
            status, out = 200, fn(r, *[unquote_plus(x) for x in m.groups()])
        except Err as e:
            status, out = e.status, e.body(ai)
        if entry:
            entry.update(r.log if r else {}, status=status)
        if method != "GET":
            save()
        return status, out


# ================= accounts and quota =================

def authenticate(headers):
    value = headers.get("Authorization") or ""
    token = value[7:].strip() if value.startswith("Bearer ") else ""
    rec = S["tokens"].get(token)
    user = rec and not rec["revoked"] and S["users"].get(str(rec["uid"]))
    if not user:
        raise Err(401, "登录已失效，请重新登录", "UNAUTHORIZED")
    return user, token


def check_correlation(headers, user):
    cid, sig = headers.get("X-Correlation-Id"), headers.get("X-Correlation-Signature")
    if cid or sig:
        rec = S["rounds"].get(cid or "")
        if not rec or rec["uid"] != user["id"] or not hmac.compare_digest(sig or "", sign(cid, user["id"])):
            raise Err(400, "关联轮次签名无效", "CORRELATION_INVALID")
        if rec["expiresAt"] < now():
            raise Err(400, "关联轮次已过期", "CORRELATION_EXPIRED")


def issue(user):
    token = secrets.token_urlsafe(32)
    S["tokens"][token] = {"uid": user["id"], "revoked": False}
    return token


def revoke_all(user):
    for rec in S["tokens"].values():
        rec["revoked"] |= rec["uid"] == user["id"]


def pw_hash(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(salt), 20000).hex()


def password_ok(user, password):
    return hmac.compare_digest(user["pw"], pw_hash(str(password or ""), user["salt"]))


def check_consent(b):
    legal = CFG["legal"]
    if b.get("accepted") is not True or b.get("privacyVersion") != legal["privacyVersion"] \
            or b.get("termsVersion") != legal["termsVersion"]:
        raise Err(403, "请先阅读并同意当前版本的隐私政策和用户协议", "CONSENT_REQUIRED",
                  privacyVersion=legal["privacyVersion"], termsVersion=legal["termsVersion"])


def record_consent(user, b):
    entry = dict({k: b.get(k) for k in ("privacyVersion", "termsVersion", "appVersion", "clientType")}, action="accept", at=iso())
    user["consent"] = entry
    user["consentLog"].append(entry)
    return entry


def public(u):
    return {k: u[k] for k in ("id", "phone", "name", "email", "createdAt")}


def live(u):
    return [s for s in u["sources"].values() if s["periodEnd"] > now()]  # expired sources cannot be spent


def units(u):
    total = sum(s["total"] for s in u["sources"].values())
    left = sum(s["remaining"] for s in u["sources"].values())
    return {"remaining": sum(s["remaining"] for s in live(u)), "total": total, "used": total - left}


def spend(u, n):
    if units(u)["remaining"] < n:
        raise Err(402, f"工单额度不足：需要 {n} 张，剩余 {units(u)['remaining']} 张。", "QUOTA_EXHAUSTED")
    for s in sorted(live(u), key=lambda s: s["periodEnd"]):
        take = min(n, s["remaining"])
        s["remaining"], n = s["remaining"] - take, n - take


def quota(u):
    db = u["usage"]["db"]
    return {"workOrderUnits": units(u), "aiRounds": u["usage"]["aiRounds"],
            "databaseQueries": {"usedToday": db["count"] if db["day"] == time.strftime("%F") else 0,
                                "dailyLimit": CFG["databaseDailyQueries"]}}


def db_count(u):
    db = u["usage"]["db"]
    if db["day"] != time.strftime("%F"):
        db.update(day=time.strftime("%F"), count=0)
    if db["count"] >= CFG["databaseDailyQueries"]:
        raise Err(429, "今日维修数据库查询次数已达上限", "DATABASE_FAIR_USE_EXCEEDED")
    db["count"] += 1


def membership(u):
    n, trial = units(u), u["sources"].get("trial")
    return {"tier": "free", "percent": round(100 * n["remaining"] / n["total"]) if n["total"] else 0,
            "subscriptionEnd": "", "periodEnd": iso(trial["periodEnd"]) if trial else "", "workOrderUnits": n,
            "sources": {k: {"remaining": s["remaining"] if s in live(u) else 0, "total": s["total"],
                            "periodEnd": iso(s["periodEnd"])} for k, s in u["sources"].items()}}


def phone_of(b):
    phone = txt(b, "phone")
    if not re.fullmatch(r"\+?\d{6,15}", phone):
        raise Err(400, "请输入正确的手机号", "PHONE_INVALID")
    if not CFG["registrationEnabled"]:
        raise Err(403, "暂未开放注册", "REGISTRATION_DISABLED")
    if phone in S["phones"]:
        raise Err(409, "该手机号已注册，请直接登录", "PHONE_REGISTERED")
    return phone


@route("GET", "/v1/auth/capabilities")
def capabilities(r):
    return {"ok": True, "registration": {"enabled": bool(CFG["registrationEnabled"])}}


@route("POST", "/v1/auth/register/code")
def register_code(r):
    phone = phone_of(r.body)
    log = S["sms"].setdefault(phone, [])
    if log and now() - log[-1]["sentAt"] < 60:
        wait = int(61 - (now() - log[-1]["sentAt"]))
        raise Err(429, f"验证码发送太频繁，请 {wait} 秒后再试", "REGISTER_CODE_TOO_SOON", retryAfterSeconds=wait)
    code = f"{secrets.randbelow(10 ** 6):06d}"
    log.append({"code": code, "sentAt": now(), "used": False})
    print(f"[sms] phone={phone} code={code}", file=sys.stderr, flush=True)
    return {"ok": True, "message": "验证码已发送", "cooldownSeconds": 60}


@route("POST", "/v1/auth/register")
def register(r):
    b = r.body
    phone = phone_of(b)
    check_consent(b)
    password = str(b.get("password") or "")
    if len(password) < 6:
        raise Err(400, "密码至少 6 位", "PASSWORD_TOO_SHORT")
    sent = (S["sms"].get(phone) or [None])[-1]
    if not sent or sent["used"] or now() - sent["sentAt"] > 600 or txt(b, "code") != sent["code"]:
        raise Err(400, "验证码错误或已过期", "REGISTER_CODE_INVALID")
    sent["used"], uid, salt, n = True, 10000 + seq("user"), secrets.token_hex(16), int(CFG["trialWorkOrderUnits"])
    u = {"id": uid, "phone": phone, "name": txt(b, "name", 40), "email": txt(b, "email", 120), "salt": salt,
         "pw": pw_hash(password, salt), "createdAt": iso(), "consent": None, "consentLog": [], "sources": {},
         "usage": {"aiRounds": 0, "workOrders": 0, "deepUpgrades": 0, "db": {"day": "", "count": 0}}}
    if n > 0:  # the trial the catalog describes, and nothing more
        u["sources"]["trial"] = {"total": n, "remaining": n, "periodEnd": now() + 86400 * int(CFG["trialDays"])}
    record_consent(u, b)
    S["users"][str(uid)], S["phones"][phone] = u, uid
    return {"ok": True, "message": "注册成功", "token": issue(u), "user": public(u), "membership": membership(u)}


@route("POST", "/v1/auth/login")
def login(r):
    u = S["users"].get(str(S["phones"].get(txt(r.body, "phone"))))
    if not u or not password_ok(u, r.body.get("password")):
        raise Err(401, "手机号或密码错误", "INVALID_CREDENTIALS")
    check_consent(r.body)
    return {"ok": True, "message": "登录成功", "token": issue(u), "user": public(u)}


@route("POST", "/v1/compliance/consent", auth=True)
def consent(r):
    check_consent(r.body)
    return {"ok": True, "consent": record_consent(r.user, r.body)}


@route("GET", "/v1/auth/me", auth=True)
def me(r):
    return {"ok": True, "user": public(r.user), "membership": membership(r.user), "quota": quota(r.user)}


@route("POST", "/v1/auth/logout", auth=True)
def logout(r):
    S["tokens"][r.token]["revoked"] = True
    return {"ok": True, "message": "服务端会话已撤销"}


@route("POST", "/v1/compliance/withdraw", auth=True)
def withdraw(r):
    r.user["consent"] = None
    r.user["consentLog"].append({"action": "withdraw", "at": iso()})
    revoke_all(r.user)
    return {"ok": True, "message": "已撤回同意，服务端会话已全部注销"}


@route("POST", "/v1/account/delete", auth=True)
def delete_account(r):
    u = r.user
    if not password_ok(u, r.body.get("password")):
        raise Err(403, "密码错误，账号没有删除", "PASSWORD_MISMATCH")
    revoke_all(u)
    del S["users"][str(u["id"])], S["phones"][u["phone"]]
    for name in ("orders", "threads", "payments"):
        S[name] = {k: v for k, v in S[name].items() if v["uid"] != u["id"]}
    return {"ok": True, "message": "账号和维修记录已删除"}


def mine(name, u):
    return [v for v in S[name].values() if v["uid"] == u["id"]]


@route("GET", "/v1/account/export", auth=True)
def export(r):
    u = r.user
    return {"ok": True, "exportedAt": iso(), "account": public(u), "consents": u["consentLog"], "membership": membership(u),
            "workOrders": [order_view(o, True) for o in mine("orders", u)],
            "feedbackThreads": [dict(thread_view(t), messages=t["messages"]) for t in mine("threads", u)],
            "paymentOrders": [pay_view(p) for p in mine("payments", u)]}


@route("GET", "/v1/ai/providers")
def ai_providers(r):
    return {"ok": True, "providers": [p for p in CFG["aiProviders"] if p.get("enabled", True)]}


# ================= pricing and payment (stand-in: orders are never paid) =================

@route("GET", "/v1/pricing/catalog")
def pricing_catalog(r):
    if not CFG["pricingCatalog"]:
        raise Err(503, "会员方案暂未发布", "PRICING_UNAVAILABLE")
    offers = [{"id": p["id"], "name": p["name"], "purchaseLimit": p.get("purchaseLimit"),
               "priceLabel": f"¥{p['priceMinor'] / 100:.2f}" + ("" if p["kind"] == "ticket" else f" / {p['membershipDays']} 天"),
               "workOrderTickets": f"{p['professionalCaseQuota']} 张专业工单",
               "databaseAccess": "按工单查询维修数据库" if p["kind"] == "ticket" else "维修数据库可直接查询"}
              for p in CFG["products"]]
    n, days = CFG["trialWorkOrderUnits"], CFG["trialDays"]
    return {"ok": True, "catalog": {
        "offers": offers, "signupTrial": {"workOrderUnits": n, "days": days, "text": f"注册赠送 {n} 张体验工单，{days} 天内有效。"},
        "workOrderRules": ["每张新工单消耗 1 张额度，重复提交不重复扣减。",
                           f"每张工单含 {CFG['basicRoundsPerWorkOrder']} 轮基础诊断，深度诊断确认后追加 {CFG['deepUpgradeUnits']} 张。"],
        "databaseFairUse": {"summary": f"维修数据库每天最多查询 {CFG['databaseDailyQueries']} 次。", "excluded": ["批量导出", "执行 SQL"]},
        "serviceTerms": {"effective": "付款经服务器确认后生效。", "autoRenew": "不自动续费。"},
        "paymentRules": ["未付款的订单不开通任何权益。"]}}


@route("GET", "/v1/payment/products")
def payment_products(r):
    pay = CFG["payment"]
    return {"ok": True, "products": CFG["products"], "mock": bool(pay.get("mock")),
            "appPayments": [{"provider": p, "enabled": bool(pay.get(p))} for p in ("alipay", "wechat")]}


def pay_view(p):
    return {k: p[k] for k in ("id", "productId", "provider", "status", "entitlementApplied", "amountMinor", "createdAt")}


@route("POST", "/v1/payment/orders", auth=True)
def payment_order(r):
    pay = CFG["payment"]
    product = next((p for p in CFG["products"] if p["id"] == txt(r.body, "productId")), None)
    if not product:
        raise Err(404, "商品不存在", "PRODUCT_NOT_FOUND")
    provider = "mock" if pay.get("mock") else txt(r.body, "provider") or next((p for p in ("alipay", "wechat") if pay.get(p)), "")
    if provider not in ("alipay", "wechat", "mock") or not pay.get(provider):
        raise Err(400, "Android 端暂未开通该支付方式", "PAYMENT_PROVIDER_DISABLED")
    oid = f"PO{time.strftime('%Y%m%d')}{seq('payment'):05d}"
    S["payments"][oid] = p = {"id": oid, "uid": r.user["id"], "productId": product["id"], "provider": provider,
                              "status": "pending", "entitlementApplied": False, "amountMinor": product["priceMinor"], "createdAt": iso()}
    payment = {"mock": {"type": "mock", "mock": True},
               "alipay": {"type": "alipay_app", "orderString": f"app_id=stub&out_trade_no={oid}&total_amount={product['priceMinor'] / 100:.2f}&sign=stub"},
               "wechat": {"type": "wechat_app", "appId": "wx0000000000000000", "partnerId": "1900000000", "prepayId": "wx_prepay_" + oid,
                          "package": "Sign=WXPay", "nonceStr": sign(oid, "n")[:16], "timestamp": str(int(now())), "sign": sign(oid)[:32]}}[provider]
    return {"ok": True, "id": oid, "order": pay_view(p), "payment": payment}


@route("GET", r"/v1/payment/orders/([^/]+)", auth=True)
def payment_order_get(r, oid):
    p = S["payments"].get(oid)
    if not p or p["uid"] != r.user["id"]:
        raise Err(404, "订单不存在", "ORDER_NOT_FOUND")
    return dict(pay_view(p), ok=True)


@route("POST", r"/v1/payment/mock/orders/([^/]+)/complete", auth=True)
def payment_mock_complete(r, oid):
    raise Err(403, "模拟付款未开放，订单保持待支付", "MOCK_PAYMENT_DISABLED")


# ================= feedback =================

def thread_view(t):
    ids = [m["id"] for m in t["messages"]]
    start = ids.index(t["readThrough"]) + 1 if t["readThrough"] in ids else 0
    return dict({k: t[k] for k in ("id", "subject", "status", "createdAt", "updatedAt")},
                userUnreadCount=sum(m["senderType"] == "admin" for m in t["messages"][start:]))


def add_message(t, sender, body):
    m = {"id": f"FM{seq('message')}", "senderType": sender, "body": body, "createdAt": iso()}
    t["messages"].append(m)
    t.update(updatedAt=m["createdAt"], status="waiting_user" if sender == "admin" else "waiting_admin")
    return m


def thread_of(tid, u=None):
    t = S["threads"].get(tid)
    if not t or u and t["uid"] != u["id"]:
        raise Err(404, "反馈不存在", "FEEDBACK_NOT_FOUND")
    return t


@route("GET", "/v1/feedback/threads", auth=True)
def feedback_list(r):
    return {"ok": True, "threads": sorted(map(thread_view, mine("threads", r.user)), key=lambda t: t["updatedAt"], reverse=True)}


@route("POST", "/v1/feedback/threads", auth=True)
def feedback_create(r):
    subject, body = txt(r.body, "subject", 999), txt(r.body, "body", 9999)
    if not subject or not body or len(subject) > 120 or len(body) > 4000:
        raise Err(400, "请填写主题（120 字内）和描述（4000 字内）", "FEEDBACK_INVALID")
    t = {"id": f"FB{seq('thread')}", "uid": r.user["id"], "subject": subject, "createdAt": iso(), "messages": [], "readThrough": None}
    add_message(t, "user", body)
    S["threads"][t["id"]] = t
    return {"ok": True, "thread": thread_view(t), "messages": t["messages"]}


@route("GET", r"/v1/feedback/threads/([^/]+)", auth=True)
def feedback_get(r, tid):
    t = thread_of(tid, r.user)
    return {"ok": True, "thread": thread_view(t), "messages": t["messages"]}


@route("POST", r"/v1/feedback/threads/([^/]+)/messages", auth=True)
def feedback_reply(r, tid):
    t, body = thread_of(tid, r.user), txt(r.body, "body", 9999)
    if t["status"] == "closed":
        raise Err(409, "该反馈已关闭，如有新问题请新建一条反馈", "FEEDBACK_CLOSED")
    if not body or len(body) > 4000:
        raise Err(400, "回复内容不能为空（4000 字内）", "FEEDBACK_INVALID")
    m = add_message(t, "user", body)
    return {"ok": True, "thread": thread_view(t), "message": m, "messages": t["messages"]}


@route("POST", r"/v1/feedback/threads/([^/]+)/read", auth=True)
def feedback_read(r, tid):
    t, mid = thread_of(tid, r.user), txt(r.body, "throughMessageId")
    ids = [m["id"] for m in t["messages"]]
    if mid not in ids:
        raise Err(404, "消息不存在", "MESSAGE_NOT_FOUND")
    if t["readThrough"] not in ids or ids.index(mid) > ids.index(t["readThrough"]):
        t["readThrough"] = mid
    return {"ok": True, "thread": thread_view(t)}


# ================= legal and update (no token) =================

@route("GET", "/v1/legal/manifest")
def legal_manifest(r):
    legal = CFG["legal"]
    if not legal.get("manifestAvailable", True):
        raise Err(503, "协议服务暂不可用", "LEGAL_UNAVAILABLE")
    return dict({k + "Version": legal[k + "Version"] for k in TITLES}, ok=True)


@route("GET", "/v1/legal/status")
def legal_status(r):
    return {"ok": True, "filingStatus": CFG["filingStatus"]}


@route("GET", r"/v1/legal/documents/(privacy|terms|permissions)")
def legal_document(r, kind):
    served, version = CFG["legal"]["documents"].get(kind, True), CFG["legal"][kind + "Version"]
    if not served:
        raise Err(404, "服务端暂无该文档", "DOCUMENT_NOT_FOUND")
    content = served if isinstance(served, str) else f"# {TITLES[kind]}\n\n版本：{version}\n\n本文由网关替身提供。\n"
    return {"ok": True, "document": {"type": kind, "title": TITLES[kind], "version": version, "content": content}}


@route("POST", "/v1/update/check")
def update_check(r):
    u = CFG["update"]
    if u.get("checkFails"):
        raise Err(503, "版本服务暂不可用", "UPDATE_SERVICE_UNAVAILABLE")
    release = u.get("release", "none")
    if release == "none":
        return {"ok": True, "data": {"has_update": False}}
    vc, device = int(u["versionCode"]), txt(r.body, "device_id")
    kind, token = u.get("updateType") or ("store" if release == "store" else "full"), "asg_" + sign("assign", vc, device)[:32]
    S["assignments"][token] = {"versionCode": vc, "deviceId": device}
    data = {"has_update": True, "update_type": kind, "version_name": u.get("versionName", f"1.0.{vc}"), "version_code": vc,
            "min_supported_version_code": u.get("minSupportedVersionCode", vc if release == "forced" else 1),
            "force_update": u.get("forceUpdate", release == "forced"), "title": u.get("title", "发现新版本"),
            "description": u.get("description", f"版本 {vc} 已发布"), "changelog": u.get("changelog", ["问题修复"]),
            "assignment_token": token}
    if kind == "full":
        data["package"] = dict(u["package"])
        if u.get("packageFile"):  # size and sha256 come from the file the test names
            raw = open(u["packageFile"], "rb").read()
            data["package"].update(size=len(raw), sha256=hashlib.sha256(raw).hexdigest())
    if kind == "store":
        data["store"] = {"url": u.get("storeUrl")}
    return {"ok": True, "data": data}


@route("POST", "/v1/update/validate")
def update_validate(r):
    u, a = CFG["update"], S["assignments"].get(txt(r.body, "assignment_token"))
    if not a or a["versionCode"] != r.body.get("version_code") or a["deviceId"] != txt(r.body, "device_id"):
        return {"ok": True, "data": {"allowed": False, "reason": "unknown_assignment"}}
    allowed = bool(u.get("validateAllowed", True))
    return {"ok": True, "data": {"allowed": allowed, "reason": "" if allowed else u.get("validateReason", "release_paused")}}


@route("POST", "/v1/update/result")
def update_result(r):
    S["updateResults"].append(dict(r.body, receivedAt=iso()))
    return {"ok": True}


# ================= data gateway (DbManager): boards, work orders, search =================

def rows(table):
    return [dict(zip(TABLES[table]["fields"], x)) for x in TABLES[table]["rows"]]


def board_names():
    return [(x["board_id"], x["board_id"]) for x in rows("boards")] + [(x["alias_value"], x["board_id"]) for x in rows("board_aliases")]


def board_id(query):
    q = str(query or "").strip().lower()
    return next((b for name, b in board_names() if q and name.lower() == q), None)


def reference(board_no):
    b = board_id(board_no)
    if not b:
        return {"match_status": "board_not_found" if board_no else "no_board", "match_reason": "本工单没有可对照的参考资料"}
    steps = sum(x["board_id"] == b for x in rows("power_sequence_current"))
    return {"match_status": "matched" if steps else "template_missing", "board_id": b, "match_reason": "", "timing_steps": steps}


def order_of(u, oid):
    o = S["orders"].get(str(oid or "").strip())
    if not o or o["uid"] != u["id"]:
        raise Err(404, f"工单 {oid or '(未指定)'} 不存在", "WORK_ORDER_NOT_FOUND")
    return o


def order_view(o, full=False):
    hide = ("uid", "seq", "idempotencyKey") + (() if full else ("measurements", "repair_events"))
    return dict({k: v for k, v in o.items() if k not in hide}, order_id=o["id"])


def round_limit(o):
    return CFG["basicRoundsPerWorkOrder"] + o["deep_upgrades"] * CFG["deepUpgradeRounds"]


def check_rounds(u, o, confirmation_id):
    c = S["confirmations"].get(str(confirmation_id or ""))
    if o["rounds_used"] < round_limit(o) and (not confirmation_id or c and c["orderId"] == o["id"] and c["status"] == "confirmed"):
        return
    c = next((c for c in S["confirmations"].values() if c["orderId"] == o["id"] and c["status"] == "pending"), None)
    if not c:
        c = {"id": "DU-" + secrets.token_hex(6), "orderId": o["id"], "uid": u["id"], "status": "pending",
             "requiredUnits": CFG["deepUpgradeUnits"], "createdAt": iso()}
        S["confirmations"][c["id"]] = c
    raise Err(402, f"工单 {o['id']} 的基础诊断轮次已用完（{round_limit(o)} 轮），继续深度诊断需要 {c['requiredUnits']} 张工单额度。",
              "REPAIR_DEEP_UPGRADE_REQUIRED", details={"workOrderId": o["id"], "confirmationId": c["id"], "requiredUnits": c["requiredUnits"]})


@route("POST", "/v1/correlation/round", auth=True)
def correlation_round(r):
    key, uid = r.headers.get("Idempotency-Key") or "", r.user["id"]
    S["rounds"] = {k: v for k, v in S["rounds"].items() if v["expiresAt"] > now()}
    rec = next((v for v in S["rounds"].values() if key and v["key"] == key and v["uid"] == uid), None)
    if not rec:
        rec = {"id": "corr_" + secrets.token_hex(8), "uid": uid, "key": key, "expiresAt": now() + 1800}
        S["rounds"][rec["id"]] = rec
    return {"ok": True, "correlationId": rec["id"], "signature": sign(rec["id"], uid), "expiresAt": iso(rec["expiresAt"])}


def t_schema(u, a):
    db_count(u)
    boards = rows("boards")
    return {"boards": boards, "boardTotal": len(boards), "truncated": False,
            "tables": [{"table": "board_data." + k, "fields": v["fields"]} for k, v in TABLES.items()]}


def t_query(u, a):
    name = txt(a, "table").removeprefix("board_data.")
    if name not in TABLES:
        raise Err(400, f"表 {name or '(未指定)'} 不在可查询白名单内", "TABLE_NOT_ALLOWED")
    allowed, fields, filters = TABLES[name]["fields"], a.get("fields") or TABLES[name]["fields"], a.get("filters") or {}
    fields = [str(f) for f in fields]
    if not isinstance(filters, dict):
        raise Err(400, "filters 必须是 {字段: 值}", "FILTER_INVALID")
    bad = [f for f in fields + list(filters) if f not in allowed]
    if bad:
        raise Err(400, f"字段不在白名单内：{', '.join(bad)}", "FIELD_NOT_ALLOWED")
    query = txt(a, "board_query") or txt(a, "board_id")
    board = board_id(query)  # exact board id or alias, case aside
    if query and not board:
        raise Err(404, f"没有找到板号 {query}（需提交精确板号）", "BOARD_NOT_FOUND")
    if not board and name != "boards":
        raise Err(400, "请提交精确板号 board_query", "BOARD_REQUIRED")
    db_count(u)
    hits = [x for x in rows(name) if not board or x["board_id"] == board]
    for k, v in filters.items():
        hits = [x for x in hits if (str(v).lower() in str(x[k]).lower() if isinstance(v, str) else x[k] == v)]
    limit = max(1, min(int(a.get("limit") or 20), 50))
    return {"boardId": board, "table": "board_data." + name, "columns": fields, "filters": filters,
            "rows": [{f: x[f] for f in fields} for x in hits[:limit]], "rowCount": len(hits), "hasMore": len(hits) > limit}


def t_get_order(u, a):
    return {"data": order_view(order_of(u, txt(a, "order_id")), True)}


def t_list_orders(u, a):
    hits = sorted((o for o in mine("orders", u) if txt(a, "status") in ("", o["status"])), key=lambda o: -o["seq"])
    return {"data": {"orders": [order_view(o) for o in hits[:max(1, min(int(a.get("limit") or 20), 100))]], "total": len(hits)}}


def open_order(u, a):
    o = order_of(u, txt(a, "order_id"))
    if o["status"] in ("completed", "abandoned"):
        raise Err(409, f"工单 {o['id']} 已结案，不能再记录", "WORK_ORDER_CLOSED")
    o["updated_at"] = iso()
    return o


def t_measure(u, a):
    o = open_order(u, a)
    if not txt(a, "value"):
        raise Err(400, "缺少测量值 value", "MEASUREMENT_INVALID")
    m = dict({k: txt(a, k, 500) for k in ("measurement_point", "value", "unit", "note")}, id=len(o["measurements"]) + 1, created_at=iso())
    o["measurements"].append(m)
    o["status"] = "diagnosing" if o["status"] == "open" else o["status"]
    return {"measurement": m, "data": order_view(o, True)}


def t_repair(u, a):
    o, status = open_order(u, a), txt(a, "status")
    if status and status not in WO_STATUSES:
        raise Err(400, f"状态只能是 {'/'.join(WO_STATUSES)}", "STATUS_INVALID")
    if not (txt(a, "description") or txt(a, "conclusion") or status):
        raise Err(400, "缺少维修记录内容 description", "REPAIR_EVENT_INVALID")
    ev = {"id": len(o["repair_events"]) + 1, "event_type": txt(a, "event_type", 40) or "note",
          "description": txt(a, "description"), "status": status, "created_at": iso()}
    o["repair_events"].append(ev)
    o["conclusion"] = txt(a, "conclusion") or o["conclusion"]
    o["status"] = status or ("repairing" if o["status"] == "open" else o["status"])
    return {"event": ev, "data": order_view(o, True)}


TOOLS = {"get_database_schema": t_schema, "query_board_data": t_query, "get_work_order": t_get_order,
         "list_work_orders": t_list_orders, "log_measurement": t_measure, "log_repair_event": t_repair}


@route("POST", "/v1/tools/execute", auth=True)
def tools_execute(r):
    name, args = txt(r.body, "name"), r.body.get("args") or {}
    if name not in TOOLS or not isinstance(args, dict):
        raise Err(400, f"工具 {name} 不在网关白名单内或参数不是对象", "UNKNOWN_TOOL")
    if txt(r.body, "workOrderId"):
        order_of(r.user, txt(r.body, "workOrderId"))
    return {"ok": True, "result": TOOLS[name](r.user, args), "quota": quota(r.user)}


@route("POST", "/v1/web/search", auth=True)
def web_search(r):
    q = txt(r.body, "query", 200)
    if not q:
        raise Err(400, "搜索关键词为空", "QUERY_REQUIRED")
    words, found = model.tokens(q), []
    for d in DOCS:
        score = sum(2 * (w in d["title"].lower()) + (w in d["text"].lower()) for w in words)
        if score:
            found.append((-score, d["url"], {"title": d["title"], "url": d["url"], "snippet": d["text"][:120], "score": score}))
    return {"ok": True, "query": q, "results": [x[2] for x in sorted(found)[:5]]}


def action_payload(r):
    if txt(r.body, "action") != "create_work_order" or not isinstance(r.body.get("payload"), dict):
        raise Err(400, "只支持 create_work_order，payload 必须是对象", "UNKNOWN_ACTION")
    return r.body["payload"]


@route("POST", "/v1/actions/preview", auth=True)
def action_preview(r):
    ref, left = reference(txt(action_payload(r), "board_no", 80)), units(r.user)["remaining"]
    b = ref.get("board_id")
    line = {"matched": f"参考资料：{b} 已收录上电时序模板（{ref.get('timing_steps')} 步）。",
            "template_missing": f"参考资料：{b} 已收录，但暂无已发布的时序模板。",
            "board_not_found": "参考资料：资料库没有这块板，没有可对照的参考。", "no_board": "参考资料：未填写板号。"}[ref["match_status"]]
    quota_line = f"建立工单将消耗 1 张工单额度，当前剩余 {left} 张。" if left > 0 else "工单额度已用完，无法建立新工单。"
    return {"ok": True, "data": {"referenceLine": line, "quotaLine": quota_line, "quotaKnown": True, "remaining": left,
                                 "reference": ref}, "quota": quota(r.user)}


@route("POST", "/v1/actions/execute", auth=True)
def action_execute(r):
    p, u = action_payload(r), r.user
    key = txt(p, "clientIdempotencyKey")
    o = key and S["orders"].get(S["idem"].get(f"{u['id']}:{key}", ""))
    if not o:
        if not txt(p, "symptom"):
            raise Err(400, "请填写故障现象", "SYMPTOM_REQUIRED")
        spend(u, 1)
        n = seq("order")
        o = {"id": f"WO{time.strftime('%Y%m%d')}-{n:04d}", "seq": n, "uid": u["id"], "status": "open", "conclusion": "",
             **{k: txt(p, k, 2000 if k == "symptom" else 80) for k in ("device_type", "brand_model", "board_no", "symptom")},
             "created_at": iso(), "updated_at": iso(), "reference": reference(txt(p, "board_no", 80)), "rounds_used": 0,
             "deep_upgrades": 0, "measurements": [], "repair_events": [], "idempotencyKey": key}
        S["orders"][o["id"]] = o
        if key:
            S["idem"][f"{u['id']}:{key}"] = o["id"]
        u["usage"]["workOrders"] += 1
    return {"ok": True, "data": {"action": "create_work_order", "data": order_view(o)}, "quota": quota(u)}


@route("POST", r"/v1/work-orders/([^/]+)/deep-upgrade/confirm", auth=True)
def deep_upgrade_confirm(r, oid):
    o, c = order_of(r.user, oid), S["confirmations"].get(txt(r.body, "confirmationId"))
    if not c or c["orderId"] != o["id"]:
        raise Err(404, "确认单不存在或不属于该工单", "CONFIRMATION_NOT_FOUND")
    if c["status"] != "confirmed":
        spend(r.user, c["requiredUnits"])
        c.update(status="confirmed", confirmedAt=iso())
        o["deep_upgrades"] += 1
        r.user["usage"]["deepUpgrades"] += 1
    return {"ok": True, "data": {"workOrderId": o["id"], "confirmationId": c["id"], "status": "confirmed",
                                 "spentUnits": c["requiredUnits"], "roundLimit": round_limit(o)}, "quota": quota(r.user)}


@route("POST", "/v1/ai/chat/completions", auth=True)
def chat_completions(r):
    b, u = r.body, r.user
    messages = b.get("messages")
    if not isinstance(messages, list) or not messages or not all(isinstance(m, dict) for m in messages):
        raise Err(400, "messages 不能为空", "BAD_REQUEST")
    enabled = [p["id"] for p in CFG["aiProviders"] if p.get("enabled", True)]
    default = next((p["id"] for p in CFG["aiProviders"] if p.get("default") and p["id"] in enabled), enabled[0] if enabled else "")
    provider = r.log["aiProvider"] = txt(b, "provider") or default
    if provider not in enabled:
        raise Err(400, f"AI 厂商 {provider or '(无)'} 当前不可用", "AI_PROVIDER_UNAVAILABLE")
    wo = txt(b, "workOrderId")
    order = order_of(u, wo) if wo else None
    kind = model.kind(messages, b.get("tool_choice"))
    if kind == "question":  # one AI round per question; tool follow-ups and the final answer are not counted
        if order:
            check_rounds(u, order, b.get("deepUpgradeConfirmationId"))
            order["rounds_used"] += 1
        u["usage"]["aiRounds"] += 1
    tools = [(t.get("function") or {}).get("name") for t in b.get("tools") or [] if isinstance(t, dict)]
    out = r.log["aiAnswer"] = model.answer(messages, kind, board_names(), TABLES, wo, tools)
    if "local" in out:
        return {"ok": True, "code": "LOCAL_DIRECT_REQUIRED", "message": out["text"], "localRoute": out["local"]}
    msg = {"role": "assistant", "content": out.get("text", "")}
    if "tool" in out:
        msg["tool_calls"] = [{"id": "call_" + secrets.token_hex(6), "type": "function",
                              "function": {"name": out["tool"], "arguments": json.dumps(out["args"], ensure_ascii=False)}}]
    return {"id": "chatcmpl-" + secrets.token_hex(8), "object": "chat.completion", "created": int(now()), "provider": provider,
            "model": txt(b, "model") or "stand-in",
            "choices": [{"index": 0, "message": msg, "finish_reason": "tool_calls" if "tool" in out else "stop"}]}


# ================= test hooks (/__admin/) =================

@route("POST", "/__admin/config")
def admin_config_merge(r):
    merge(CFG, r.body)
    return {"ok": True, "config": CFG}


@route("POST", "/__admin/reset")
def admin_reset(r):
    reset()
    return {"ok": True}


@route("GET", "/__admin/sms")
def admin_sms(r):
    codes = [dict(c, sentAt=iso(c["sentAt"])) for c in S["sms"].get(r.query.get("phone", ""), [])]
    return {"ok": True, "latest": codes[-1]["code"] if codes else None, "codes": codes}


@route("GET", "/__admin/requests")
def admin_requests(r):
    q = r.query
    hits = [e for e in LOG if e["path"].startswith(q.get("path", "")) and e["n"] > int(q.get("after", 0))]
    return {"ok": True, "requests": hits[-int(q.get("limit", 100)):]}


@route("GET", "/__admin/state")
def admin_state(r):
    return {"ok": True, "updateResults": S["updateResults"], "confirmations": list(S["confirmations"].values()),
            "accounts": [dict(public(u), consent=u["consent"], consentLog=u["consentLog"], membership=membership(u), quota=quota(u),
                              usage=u["usage"], activeTokens=sum(t["uid"] == u["id"] and not t["revoked"] for t in S["tokens"].values()))
                         for u in S["users"].values()],
            "workOrders": [dict(order_view(o, True), uid=o["uid"]) for o in S["orders"].values()],
            "payments": list(S["payments"].values()), "threads": list(S["threads"].values())}


@route("POST", r"/__admin/feedback/([^/]+)/reply")
def admin_feedback_reply(r, tid):
    t = thread_of(tid)
    return {"ok": True, "message": add_message(t, "admin", txt(r.body, "body")), "thread": thread_view(t)}


@route("POST", r"/__admin/feedback/([^/]+)/status")
def admin_feedback_status(r, tid):
    thread_of(tid).update(status=txt(r.body, "status"), updatedAt=iso())
    return {"ok": True, "thread": thread_view(thread_of(tid))}


# ================= HTTP =================

class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def do_GET(self, method="GET"):
        u = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw) if raw.strip() else {}
        except ValueError:
            body = None
        status, out = dispatch(method, u.path, {k: v[-1] for k, v in parse_qs(u.query).items()}, self.headers, body, raw)
        data = json.dumps(out, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        self.do_GET("POST")


def main():
    global STATE_DIR
    ap = argparse.ArgumentParser(description="Stand-in of the app's HTTP gateway")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--state-dir")
    ap.add_argument("--config")
    a = ap.parse_args()
    START.update(json.load(open(a.config, encoding="utf-8")) if a.config else {})
    reset()
    STATE_DIR = a.state_dir
    if STATE_DIR and os.path.exists(os.path.join(STATE_DIR, "state.json")):
        S.update(json.load(open(os.path.join(STATE_DIR, "state.json"), encoding="utf-8")))
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    server.daemon_threads = True
    print(f"PORT {server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
