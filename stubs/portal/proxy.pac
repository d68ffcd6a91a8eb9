// Web proxy auto-config of the stand-in network: the portals' hosts through the proxy.
function FindProxyForURL(url, host) {
	if (dnsDomainIs(host, ".mibevo.test") && !isPlainHostName(host))
		return "PROXY proxy.mibevo.test:3128; DIRECT";
	return "DIRECT";
}
