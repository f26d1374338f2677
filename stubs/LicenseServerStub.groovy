// Stand-in for the licence server, for trying and testing the module on this machine.
// It serves the two requests of GalnoTorServicesClient and always refuses: status 409.
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurperClassic

/**
 * Answers both request paths on loopback with a JSON errorMessage, worded by whether the body has
 * a licenseId.
 */
class LicenseServerStub {
    static HttpServer start(int port) {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        ['/license/use', '/license/trial'].each { String path ->
            server.createContext(path) { exchange ->
                Map request = new JsonSlurperClassic().parseText(exchange.requestBody.getText('UTF-8')) as Map
                String errorMessage = request.licenseId ?
                        "License ${request.licenseId} refused for machine ${request.machineName}" :
                        "No trial license for machine ${request.machineName}"
                byte[] response = JsonOutput.toJson([errorMessage: errorMessage]).getBytes('UTF-8')
                exchange.sendResponseHeaders(409, response.length)
                exchange.responseBody.withStream { it.write(response) }
            }
        }
        server.start()
        return server
    }

    static void main(String[] args) {
        start(args[0] as int)
        println "Licence server stand-in on port ${args[0]}: refuses every licence"
    }
}
