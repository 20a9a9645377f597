package expo.modules.xraycore

/** Один запасной кандидат failover: конфиг и endpoint host:port. */
data class FailoverCandidate(val config: String, val host: String, val port: Int)
