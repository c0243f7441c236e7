// Proxy auto-config for ProxyPACInterpreter: hosts of the local domain and plain host names go
// direct, PDF files through one proxy, everything else through the other (both on this machine).
function FindProxyForURL(url, host) {
  if (isPlainHostName(host) || dnsDomainIs(host, ".intranet.example")) {
    return "DIRECT";
  }
  if (shExpMatch(url, "*.pdf")) {
    return "PROXY 127.0.0.1:3128";
  }
  return "PROXY 127.0.0.1:8080; DIRECT";
}
