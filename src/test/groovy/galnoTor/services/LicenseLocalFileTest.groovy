/*
 * Checks a round trip against a temporary home: there is no cache at first, a saved map loads back
 * equal with its nested map intact, and the licence id reads as null until its file exists.
 */
package galnoTor.services

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LicenseLocalFileTest {
    @Rule public TemporaryFolder home = new TemporaryFolder()

    @Test
    void savesAndLoadsTheCacheAndReadsTheLicenseId() {
        String userHome = System.getProperty('user.home')
        // LicenseLocalFile fixes its paths from user.home when it is constructed, so the property
        // is swapped before any instance is made and restored in finally.
        System.setProperty('user.home', home.root.path)
        try {
            LicenseLocalFile localLicense = new LicenseLocalFile()
            assert localLicense.loadFromCacheFile() == null
            HashMap license = [licenseId: 'L-1', statusCode: 200, licenseData: [company: 'ACME', expirationDate: '2030-01-31']]
            localLicense.saveToCacheFile(license)
            // A fresh instance reads from disk, so this proves the save reached the file.
            HashMap loaded = new LicenseLocalFile().loadFromCacheFile()
            assert loaded == license && loaded.licenseData instanceof HashMap

            assert localLicense.licenseId == null
            // Writing here works only because saveToCacheFile already created the folder.
            localLicense.licenseIdFile.text = '  L-1 \n'
            assert localLicense.licenseId == 'L-1'
        }
        finally {
            System.setProperty('user.home', userHome)
        }
    }
}
