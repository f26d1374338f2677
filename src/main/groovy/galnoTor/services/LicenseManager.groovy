/*
 * Prints a console license banner after obtaining a license map from a local cache, refreshing it
 * from a server client in a background thread when needed. checkLicense calls getLicense, which
 * loads the cache and decides whether a refresh is due. When one is due, it starts a single thread
 * stored in _thread and waits up to three seconds for it. That thread reassigns getLicense's
 * captured license variable and saves successful responses back to the cache. checkLicense then
 * throws on status 409, labels the license as trial or licensed, and shows the expiry chosen by
 * getExpirationDate. close stops a refresh thread that is still running, so it belongs after
 * checkLicense.
 */
package galnoTor.services

import java.net.InetAddress
import java.text.SimpleDateFormat

class LicenseManager implements AutoCloseable {
    final String appVersion = '1.0.0'
    /**
     * True means any cached license is used without contacting the server; false limits reuse to
     * licenses whose lastUsed equals today's date.
     */
    boolean skipDailyUse     = true

    void checkLicense() {
        println '*****************************************************'
        println "***           ScriptEase For Boomi v$appVersion         ***"

        HashMap license = getLicense()
        if (license == null) {
            GalnoTorUtil.logger.warning('Could not get a License.')
        }
        else {
            // Only 409 aborts with an exception; any other status code continues to the banner.
            if (license.statusCode == 409) {
                println '    Get License from -> license@vendor.example'
                throw new Exception("License validation failed: ${license.errorMessage} !")
            }

            boolean showGetLicense = false
            if (isTrial(license)) {
                showGetLicense = true
                println '***      TRIAL Version for test purposes only     ***'
            }
            else {
                def licenseData = license.licenseData
                println "Licensed to: ${licenseData.userName} [${licenseData.company}], ${license.email}"
            }

            Date expirationDate = getExpirationDate(license)
            if (expirationDate != null) {
                showGetLicense  = true
                println '-----------------------------------------------------'
                // Subtracting two Dates in Groovy yields whole days, so an expiry 30 days ahead
                // prints 30.
                println "***   License expires in ${expirationDate - new Date()} days on: ${expirationDate.format('yyyy-MM-dd')}   ***"
            }

            if (showGetLicense) {
                println '*****************************************************'
                println '    Get License from -> license@vendor.example'
            }
        }
        println '*****************************************************'
        println "https://docs.vendor.example/scriptease"
    }

    private static String getToday() {
        return new Date().format('yyyy-MM-dd')
    }

    private static boolean isTrial(HashMap license) {
        return license.email.equalsIgnoreCase("JohnDoe@Gmail.com")
    }

    /**
     * Holds the refresh thread so close can stop it; it stays null when the cache is accepted.
     */
    Thread          _thread = null

    // Loads the cached license and refreshes it from the server in a background thread if needed
    private HashMap getLicense() {
        GalnoTorServicesClient client      = new GalnoTorServicesClient()
        String              machineName = InetAddress.getLocalHost().canonicalHostName

        LicenseLocalFile localLicense = new LicenseLocalFile()
        HashMap license = localLicense.loadFromCacheFile()
        String  registeredLicenseId = localLicense.getLicenseId()

        if (registeredLicenseId != null) {
            // A registered cache only counts when its licenseId matches the registered id.
            if (license != null && registeredLicenseId == license.licenseId && (skipDailyUse || license.lastUsed == getToday())) {
                // already done today, cached is OK
                GalnoTorUtil.logger.fine("Using cached REGISTERED license, skip check= ${skipDailyUse}")
            } else {
                // start thread to refresh cache
                _thread = new Thread({
                    GalnoTorUtil.logger.fine('>>> Thread1 enter')
                    try {
                        // Reassigning the captured local makes the server response become
                        // getLicense's return value once the thread has finished.
                        license = client.useLicense(registeredLicenseId, machineName)
                        GalnoTorUtil.logger.fine("Got refresh from Server, status ${license.statusCode}")

                        // Failed responses are not cached, but license still holds them, so
                        // checkLicense sees a status such as 409.
                        if (license.statusCode < 300) { // Keep if OK only
                            license.lastUsed = getToday()
                            localLicense.saveToCacheFile(license)
                        }
                    }
                    catch (Exception ex) {
                        GalnoTorUtil.logger.severe(ex.message)
                    }
                    GalnoTorUtil.logger.fine('<<< Thread1 exit')
                })
            }
        } else { // not registered
            if (license != null && (skipDailyUse || license.lastUsed == getToday())) {
                // already done today, cached is OK
                GalnoTorUtil.logger.fine("Using cached TRIAL license, skip check= ${skipDailyUse}")
            } else {
                // start thread to refresh cache
                _thread = new Thread({
                    GalnoTorUtil.logger.fine('>>> Thread2 enter')
                    try {
                        // Without a registered id, the trial endpoint is asked using only the host
                        // name.
                        license = client.useTrialLicense(machineName)
                        GalnoTorUtil.logger.fine("Got refresh from Server, status ${license.statusCode}")

                        if (license.statusCode < 300) { // Keep if OK only
                            license.lastUsed = getToday()
                            localLicense.saveToCacheFile(license)
                        }
                    }
                    catch (Exception ex) {
                        GalnoTorUtil.logger.severe(ex.message)
                    }
                    GalnoTorUtil.logger.fine('<<< Thread2 exit')
                })
            }
        }

        if (_thread != null) {
            GalnoTorUtil.logger.fine('Thread start')
            _thread.start()

            int t = 3000 // millis, wait for the refresh to finish ...
            GalnoTorUtil.logger.fine('Thread wait join(' + t + ') ,,,')
            // The wait is bounded: if the thread is still alive after 3000 ms, the cached map
            // (possibly null) is returned while the thread may still update the cache later.
            _thread.join(t)
            GalnoTorUtil.logger.fine('Thread joined: ' + !_thread.isAlive())
        } else {
            GalnoTorUtil.logger.fine('Thread not started!')
        }

        return license
    }

    private static Date getExpirationDate(HashMap license) {
        String expirationDateS = (license.licenseData as HashMap).expirationDate as String
        // A missing or empty expirationDate means no expiry is shown.
        if (expirationDateS == null || expirationDateS.length() == 0) return null // OK, only if not set

        // Get as Date
        Date expirationDate = new SimpleDateFormat("yyyy-MM-dd").parse(expirationDateS)

        // Dates on or after the last day of 2099 count as non-expiring.
        if (expirationDate >= Date.parse("yyyy-MM-dd", "2099-12-31")) return null // OK, only if set very far away

        // TRIAL always shows its expiration
        if (isTrial(license)) {
            return expirationDate
        }

        // Get remaining days until expiration
        int daysToGo = expirationDate - new Date()
        // Non-trial licenses show their expiry only in the final 60 days, for example 75 days left
        // gives null and 59 gives the date; an already passed date gives a negative count and is
        // shown.
        return daysToGo < 60 ? expirationDate : null
    }

    @Override
    void close() {
        // Nothing to stop when no refresh was started or it already ended.
        if (_thread == null || !_thread.isAlive()) return

        _thread.interrupt()

        // join waits at most 1000 ms and returns whether or not the thread has stopped.
        int t = 1000 // millis, give the Thread a moment to finish ...
        GalnoTorUtil.logger.fine('Thread wait join(' + t + ') ,,,')
        _thread.join(t)
        GalnoTorUtil.logger.fine('Thread joined: ' + !_thread.isAlive())
    }
}
