// Stand-in for the enrollment server, on loopback: it takes each code once and certifies the key.
package enrollment

import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONObject
import java.net.*
import java.security.KeyPairGenerator
import java.util.*

class EnrollmentServer(codes: Collection<String>) : AutoCloseable {
    private val unusedCodes = codes.toMutableSet()
    private val signer = JcaContentSignerBuilder("SHA256withECDSA").build(KeyPairGenerator.getInstance("EC").generateKeyPair().private)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/api/enroll/complete") { exchange ->
            val request = JSONObject(exchange.requestBody.reader().readText())
            val answer = if (!unusedCodes.remove(request.getString("token"))) {
                JSONObject().put("error", "Unknown or already used enrollment code")
            } else {
                val deviceId = UUID.randomUUID().toString()
                val now = System.currentTimeMillis()
                val certificate = X509v3CertificateBuilder(X500Name("CN=Enrollment"), now.toBigInteger(), Date(now),
                    Date(now + 31_536_000_000), X500Name("CN=$deviceId"),
                    SubjectPublicKeyInfo.getInstance(Base64.getUrlDecoder().decode(request.getString("public_key"))))
                val pem = Base64.getMimeEncoder().encodeToString(certificate.build(signer).encoded)
                JSONObject().put("device_id", deviceId)
                    .put("certificate_pem", "-----BEGIN CERTIFICATE-----\n$pem\n-----END CERTIFICATE-----\n")
            }
            val bytes = answer.toString().toByteArray()
            exchange.sendResponseHeaders(if (answer.has("error")) 403 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
