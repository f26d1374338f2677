/*
 * Reads and writes licence data in a .galnoTor folder under the user's home: the cached licence
 * map as JSON, and a licence id as trimmed text. The paths are fixed from user.home when an
 * instance is created.
 */
package galnoTor.services

import groovy.json.JsonOutput
import groovy.json.JsonSlurperClassic

// The licence last granted, cached as JSON, and the registered licence id, in ~/.galnoTor
class LicenseLocalFile {
    final File folder        = new File(System.getProperty('user.home'), '.galnoTor')
    final File cacheFile     = new File(folder, 'license.json')
    final File licenseIdFile = new File(folder, 'licenseId.txt')

    HashMap loadFromCacheFile() {
        return cacheFile.exists() ? new JsonSlurperClassic().parse(cacheFile, 'UTF-8') as HashMap : null
    }

    String getLicenseId() {
        String licenseId = licenseIdFile.exists() ? licenseIdFile.getText('UTF-8').trim() : ''
        // A missing file and a blank file both give null, because the Elvis operator treats an
        // empty string as false.
        return licenseId ?: null
    }

    void saveToCacheFile(HashMap license) {
        // Creates the folder first, so saving works on a home where it does not exist yet.
        folder.mkdirs()
        cacheFile.setText(JsonOutput.toJson(license), 'UTF-8')
    }
}
