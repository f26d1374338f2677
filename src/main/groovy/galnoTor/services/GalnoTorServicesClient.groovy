/*
 * Posts licence requests as JSON to a server and returns its JSON reply as a map with the HTTP
 * status added under statusCode. Both public calls only build a body and hand it to post. The base
 * URL is read each time an instance is created, so a test can set the property just before
 * construction.
 */
package galnoTor.services

import groovy.json.JsonOutput
import groovy.json.JsonSlurperClassic

// Client of the licence server, at the base URL of the system property galnoTor.licenseServer
class GalnoTorServicesClient {
    final String baseUrl = System.getProperty('galnoTor.licenseServer', 'http://localhost:8765')

    HashMap useLicense(String licenseId, String machineName) {
        return post('/license/use', [licenseId: licenseId, machineName: machineName])
    }

    HashMap useTrialLicense(String machineName) {
        return post('/license/trial', [machineName: machineName])
    }

    private HashMap post(String path, Map body) {
        HttpURLConnection connection = new URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = 'POST'
        connection.doOutput      = true
        connection.setRequestProperty('Content-Type', 'application/json')
        connection.outputStream.withWriter('UTF-8') { it << JsonOutput.toJson(body) }

        int statusCode = connection.responseCode
        // For status 400 and above the reply body is on the error stream, where reading
        // inputStream would throw, so the server's error JSON still gets parsed.
        InputStream response = statusCode < 400 ? connection.inputStream : connection.errorStream
        HashMap license = new JsonSlurperClassic().parseText(response.getText('UTF-8')) as HashMap
        license.statusCode = statusCode
        return license
    }
}
