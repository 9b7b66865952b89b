#!/usr/bin/env python3
"""Stand-in for the cloud APIs the server calls, on one local port, answered from the fake accounts
in the data folder:
- Amazon EKS (REST-JSON) and CloudWatch GetMetricData (Query protocol), from aws/eks.json. Requests
  must be signed (AWS Signature Version 4) with an access key of the fake account; a cluster is
  found only in its own region, the one the request is signed for.
- Azure sign-in (POST /<tenant>/oauth2/token: client-credentials and refresh-token grants) and
  Azure Resource Manager (GET of the subscription and its resources, a VM's instance view, and the
  VM actions start, deallocate and restart, which change the VM's power state while the stand-in
  runs; a restart of a VM that is not running is refused with 409 Conflict), from
  azure/subscription.json, and Azure Monitor metrics of those resources from azure/metrics.json.
  Requests need a bearer token the stand-in issued. Tenant and subscription IDs match in any letter
  case, and the answers give them in lower case, as Azure does.

Usage: server.py <port> <data folder>      (the server reaches it through am.cloud.endpoint)
"""
import hashlib, hmac, json, os, re, sys, threading, urllib.parse
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA_DIR = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "data")
LOCK = threading.Lock()
TOKENS = set()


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
        if method == "POST" and url.path.endswith("/oauth2/token"):
            return self.azure_token(url.path.strip("/").split("/")[0], urllib.parse.parse_qs(body.decode()))
        if url.path.startswith("/subscriptions/"):
            auth = self.headers.get("Authorization", "")
            if not auth.startswith("Bearer ") or auth[7:] not in TOKENS:
                return self.reply(401, {"error": {"code": "InvalidAuthenticationToken", "message": "The access token is invalid."}})
            with LOCK:
                return self.azure(method, url)
        self.reply(404, {"error": "no such API"})

    # --- Amazon EKS ---
    def eks(self, method, url):
        account = load("aws/eks.json")
        region = region_of(self.headers)
        account["clusters"] = {name: c for name, c in account["clusters"].items() if c["region"] == region}
        parts = [urllib.parse.unquote(p) for p in url.path.strip("/").split("/")]
        if parts == ["clusters"]:
            return self.reply(200, {"clusters": sorted(account["clusters"])})
        if len(parts) < 2 or parts[0] != "clusters" or parts[1] not in account["clusters"]:
            return self.aws_error(404, "ResourceNotFoundException", "No cluster found for name: %s." % (parts[1] if len(parts) > 1 else ""))
        name, cluster = parts[1], account["clusters"][parts[1]]
        arn = "arn:aws:eks:%s:%s:cluster/%s" % (region, account["accountId"], name)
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
        account = load("aws/eks.json")
        region = region_of(self.headers)
        metrics = [m for m in account["metrics"] if account["clusters"].get(m["dimensions"].get("ClusterName"), {}).get("region") == region]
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


    # --- Azure sign-in ---
    def azure_token(self, tenant, form):
        account = AZURE
        field = lambda name: form.get(name, [""])[0]
        if tenant.lower() != account["tenantId"] and tenant.lower() not in account["guestTenantIds"]:
            return self.reply(400, {"error": "invalid_request", "error_description": "AADSTS90002: Tenant '%s' not found." % tenant})
        if field("client_id") != account["clientId"]:
            return self.reply(400, {"error": "unauthorized_client", "error_description": "AADSTS700016: Application with identifier '%s' was not found in the directory." % field("client_id")})
        if field("client_secret") != account["clientSecret"]:
            return self.reply(401, {"error": "invalid_client", "error_description": "AADSTS7000215: Invalid client secret provided."})
        if field("grant_type") == "refresh_token" and field("refresh_token") != account["oauthRefreshToken"]:
            return self.reply(400, {"error": "invalid_grant", "error_description": "AADSTS70000: The refresh token is invalid."})
        if field("grant_type") not in ("client_credentials", "refresh_token"):
            return self.reply(400, {"error": "unsupported_grant_type", "error_description": "AADSTS70003: The grant type is not supported."})
        token = "stub-token-%d" % (len(TOKENS) + 1)
        TOKENS.add(token)
        answer = {"token_type": "Bearer", "expires_in": "3599", "resource": field("resource"), "access_token": token}
        if field("grant_type") == "refresh_token":
            answer["refresh_token"] = account["oauthRefreshToken"]
        self.reply(200, answer)

    # --- Azure Resource Manager ---
    def azure(self, method, url):
        account = AZURE
        parts = [urllib.parse.unquote(p) for p in url.path.strip("/").split("/")]
        if parts[1].lower() != account["subscriptionId"]:
            return self.reply(400, {"error": {"code": "InvalidSubscriptionId", "message": "The provided subscription identifier '%s' is malformed or invalid." % parts[1]}})
        if len(parts) == 2:
            return self.reply(200, {"id": "/subscriptions/" + account["subscriptionId"], "subscriptionId": account["subscriptionId"], "tenantId": account["tenantId"],
                                    "displayName": account["displayName"], "state": "Enabled"})
        lower = [p.lower() for p in parts]
        if lower[-2:] == ["microsoft.insights", "metrics"]:
            return self.azure_metrics(parts[lower.index("providers") + 3], urllib.parse.parse_qs(url.query))
        group = parts[lower.index("resourcegroups") + 1] if "resourcegroups" in lower else None
        if "providers" not in lower:
            return self.reply(404, {"error": {"code": "NotFound", "message": "No such API."}})
        namespace, tail = parts[lower.index("providers") + 1], parts[lower.index("providers") + 2:]
        action = tail.pop() if (method == "POST" or tail[-1] == "instanceView") and len(tail) >= 3 and len(tail) % 2 == 1 else None
        types, names = namespace + "/" + "/".join(tail[0::2]), "/".join(tail[1::2])
        if len(tail) % 2 == 0:
            found = [r for r in account["resources"] if r["type"].lower() == types.lower() and r["name"].lower() == names.lower()
                     and (group is None or r["resourceGroup"].lower() == group.lower())]
            if not found:
                return self.reply(404, {"error": {"code": "ResourceNotFound", "message": "The Resource '%s/%s' under resource group '%s' was not found."
                                                  % (types, names, group)}})
            resource = found[0]
            if action == "instanceView":
                return self.reply(200, {"statuses": [{"code": "ProvisioningState/succeeded"}, {"code": "PowerState/" + resource["powerState"]}]})
            if action:
                states = {"start": "running", "deallocate": "deallocated", "restart": "running"}
                if action.lower() not in states:
                    return self.reply(400, {"error": {"code": "InvalidRequest", "message": "Unknown action %s." % action}})
                if action.lower() == "restart" and resource["powerState"] != "running":
                    return self.reply(409, {"error": {"code": "OperationNotAllowed", "message": "Operation 'restart' is not allowed on VM '%s' since the VM is %s."
                                                      % (resource["name"], resource["powerState"])}})
                resource["powerState"] = states[action.lower()]
                return self.reply(202, "")
            return self.reply(200, arm(resource))
        prefix = names + "/" if names else ""
        listed = [arm(r) for r in account["resources"] if r["type"].lower() == types.lower() and r["name"].startswith(prefix)
                  and (group is None or r["resourceGroup"].lower() == group.lower())]
        self.reply(200, {"value": listed})


    # --- Azure Monitor metrics ---
    def azure_metrics(self, resource_name, query):
        """Each metric's time series: one per value of the dimensions the filter gives as '*',
        summing the values that match the filter's other conditions. A series has one sample in the
        interval, so each aggregation asked for answers its value, and count answers 1."""
        conditions = [re.match(r"\s*(.+?) eq '(.*)'\s*$", c).groups() for c in query.get("$filter", [""])[0].split(" and ") if c.strip()]
        split = [d.lower() for d, v in conditions if v == "*"]
        fixed = {d.lower(): v for d, v in conditions if v != "*"}
        now = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
        aggregations = [a.strip().lower() for a in query.get("aggregation", ["Average"])[0].split(",")]
        value = []
        for name in query.get("metricnames", [""])[0].split(","):
            series = {}
            for resource, metric, dims, number in load("azure/metrics.json")["values"]:
                dims = {k.lower(): v for k, v in dims.items()}
                if resource == resource_name and metric == name and all(dims.get(d) == v for d, v in fixed.items()) and all(d in dims for d in split):
                    key = tuple(dims[d] for d in split)
                    series[key] = series.get(key, 0) + number
            value.append({"name": {"value": name, "localizedValue": name}, "type": "Microsoft.Insights/metrics", "unit": "Count",
                          "timeseries": [{"metadatavalues": [{"name": {"value": d, "localizedValue": d}, "value": v} for d, v in zip(split, key)],
                                          "data": [dict({a: 1 if a == "count" else total for a in aggregations}, timeStamp=now)]}
                                         for key, total in sorted(series.items())]})
        self.reply(200, {"cost": 0, "timespan": query.get("timespan", [""])[0], "interval": query.get("interval", [""])[0], "value": value})


def arm(resource):
    """A resource as Resource Manager returns it, with its id."""
    group = "resourcegroups" if resource["type"] == "Microsoft.ContainerService/managedClusters" else "resourceGroups"
    types = resource["type"].split("/")
    names = resource["name"].split("/")
    path = types[0] + "/" + "/".join("%s/%s" % pair for pair in zip(types[1:], names))
    body = {k: v for k, v in resource.items() if k not in ("resourceGroup", "powerState")}
    body["id"] = "/subscriptions/%s/%s/%s/providers/%s" % (AZURE["subscriptionId"], group, resource["resourceGroup"], path)
    body["name"] = names[-1]
    return body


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


AZURE = load("azure/subscription.json")

if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
