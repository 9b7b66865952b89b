#!/usr/bin/env python3
"""Stand-in for the cloud APIs the server calls, on one local port: Amazon EKS (REST-JSON) and
CloudWatch GetMetricData (Query protocol), answered from the fake accounts in the data folder.
Requests must be signed (AWS Signature Version 4) with an access key of the fake account.

Usage: server.py <port> <data folder>      (the server reaches it through am.cloud.endpoint)
"""
import hashlib, hmac, json, os, re, sys, threading, urllib.parse
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA_DIR = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "data")
LOCK = threading.Lock()


def load(name):
    with open(os.path.join(DATA_DIR, name)) as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def reply(self, status, body, content_type="application/json", headers=None):
        data = body.encode() if isinstance(body, str) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def aws_error(self, status, code, message, query=False):
        if query:
            self.reply(status, "<ErrorResponse><Error><Type>Sender</Type><Code>%s</Code><Message>%s</Message></Error>"
                       "<RequestId>stub</RequestId></ErrorResponse>" % (code, message), "text/xml")
        else:
            self.reply(status, {"message": message}, headers={"x-amzn-ErrorType": code})

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        url = urllib.parse.urlsplit(self.path)
        if self.headers.get("Authorization", "").startswith("AWS4-HMAC-SHA256"):
            is_query = method == "POST" and url.path == "/"
            error = check_aws_signature(method, url, self.headers, body)
            if error:
                return self.aws_error(403, error[0], error[1], is_query)
            if is_query:
                return self.cloudwatch(urllib.parse.parse_qs(body.decode()))
            return self.eks(method, url)
        self.reply(404, {"error": "no such API"})

    # --- Amazon EKS ---
    def eks(self, method, url):
        account = load("aws/eks.json")
        parts = [urllib.parse.unquote(p) for p in url.path.strip("/").split("/")]
        if parts == ["clusters"]:
            return self.reply(200, {"clusters": sorted(account["clusters"])})
        if len(parts) < 2 or parts[0] != "clusters" or parts[1] not in account["clusters"]:
            return self.aws_error(404, "ResourceNotFoundException", "No cluster found for name: %s." % (parts[1] if len(parts) > 1 else ""))
        name, cluster = parts[1], account["clusters"][parts[1]]
        arn = "arn:aws:eks:%s:%s:cluster/%s" % (region_of(self.headers), account["accountId"], name)
        if len(parts) == 2:
            return self.reply(200, {"cluster": {"name": name, "arn": arn, "status": cluster["status"], "version": cluster["version"],
                                                "endpoint": cluster.get("endpoint"), "createdAt": cluster["createdAt"]}})
        kinds = {"fargate-profiles": ("fargateProfiles", "fargateProfileNames", "fargateProfile", "fargateProfileName"),
                 "node-groups": ("nodegroups", "nodegroups", "nodegroup", "nodegroupName")}
        if parts[2] not in kinds:
            return self.reply(404, {"message": "no such API"})
        key, list_key, item_key, name_key = kinds[parts[2]]
        items = cluster.get(key, {})
        if len(parts) == 3:
            return self.reply(200, {list_key: sorted(items)})
        if parts[3] not in items:
            return self.aws_error(404, "ResourceNotFoundException", "No %s found for name: %s." % (item_key, parts[3]))
        item = dict(items[parts[3]], clusterName=name, **{name_key: parts[3]})
        return self.reply(200, {item_key: item})

    # --- CloudWatch GetMetricData ---
    def cloudwatch(self, params):
        if params.get("Action", [""])[0] != "GetMetricData":
            return self.aws_error(400, "InvalidAction", "Only GetMetricData is served here.", True)
        metrics = load("aws/eks.json")["metrics"]
        queries = {}
        for key, values in params.items():
            m = re.match(r"MetricDataQueries\.member\.(\d+)\.(.*)", key)
            if m:
                queries.setdefault(int(m.group(1)), {})[m.group(2)] = values[0]
        results = []
        for n in sorted(queries):
            q = queries[n]
            prefix = "MetricStat.Metric.Dimensions.member."
            dims = {q[k]: q[k[:-4] + "Value"] for k in q if k.startswith(prefix) and k.endswith(".Name")}
            name = q.get("MetricStat.Metric.MetricName")
            values = [m["value"] for m in metrics if m["name"] == name and m["dimensions"] == dims]
            now = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
            results.append("<member><Id>%s</Id><Label>%s</Label><StatusCode>Complete</StatusCode><Timestamps>%s</Timestamps><Values>%s</Values></member>"
                           % (q.get("Id"), name, "".join("<member>%s</member>" % now for _ in values),
                              "".join("<member>%s</member>" % v for v in values)))
        self.reply(200, '<GetMetricDataResponse xmlns="http://monitoring.amazonaws.com/doc/2010-08-01/"><GetMetricDataResult>'
                   "<MetricDataResults>%s</MetricDataResults></GetMetricDataResult><ResponseMetadata><RequestId>stub</RequestId>"
                   "</ResponseMetadata></GetMetricDataResponse>" % "".join(results), "text/xml")


def region_of(headers):
    m = re.search(r"Credential=[^/]+/\d+/([^/]+)/", headers.get("Authorization", ""))
    return m.group(1) if m else "us-east-1"


def check_aws_signature(method, url, headers, body):
    """None when the request is signed with a key of the fake account, else (error code, message)."""
    m = re.match(r"AWS4-HMAC-SHA256 Credential=([^/]+)/(\d+)/([^/]+)/([^/]+)/aws4_request, SignedHeaders=([^,]+), Signature=(\w+)",
                 headers.get("Authorization", ""))
    secret = m and load("aws/eks.json")["accessKeys"].get(m.group(1))
    if not secret:
        return "UnrecognizedClientException", "The security token included in the request is invalid."
    key_id, date, region, service, signed_headers, signature = m.groups()
    quote = lambda s: urllib.parse.quote(s, safe="-_.~")
    path = "/".join(quote(urllib.parse.unquote(p)) for p in (url.path or "/").split("/"))
    query = "&".join(sorted("%s=%s" % (quote(k), quote(v)) for k, v in urllib.parse.parse_qsl(url.query, keep_blank_values=True)))
    canonical_headers = "".join("%s:%s\n" % (h, " ".join(headers.get(h, "").split())) for h in signed_headers.split(";"))
    payload = headers.get("x-amz-content-sha256") or hashlib.sha256(body).hexdigest()
    canonical = "\n".join([method, path, query, canonical_headers, signed_headers, payload])
    scope = "/".join([date, region, service, "aws4_request"])
    to_sign = "\n".join(["AWS4-HMAC-SHA256", headers.get("X-Amz-Date", ""), scope, hashlib.sha256(canonical.encode()).hexdigest()])
    key = ("AWS4" + secret).encode()
    for part in (date, region, service, "aws4_request"):
        key = hmac.new(key, part.encode(), hashlib.sha256).digest()
    if hmac.new(key, to_sign.encode(), hashlib.sha256).hexdigest() != signature:
        return "InvalidSignatureException", "The request signature we calculated does not match the signature you provided."
    return None


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
