/*
 * Runs LicenseManager against local servers, with user.home pointed at a temporary folder and the
 * server property set per test. The refusal cases expect the server's errorMessage after a
 * "License validation failed: " prefix, with nothing cached. The silent-server case expects
 * checkLicense to return while a background thread still waits.
 */
package galnoTor.services

import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LicenseManagerTest {
    @Rule public TemporaryFolder home = new TemporaryFolder()
    String userHome = System.getProperty('user.home')
    /**
     * Appears in the expected refusal messages, so it has to match the machine name the manager
     * sends.
     */
    String machineName = InetAddress.localHost.canonicalHostName

    @Before
    void pointUserHomeAtTemporaryFolder() {
        System.setProperty('user.home', home.root.path)
    }

    @After
    void restore() {
        System.setProperty('user.home', userHome)
        // Each test sets this property itself, so clearing it leaves no stale server address for
        // the next test.
        System.clearProperty('galnoTor.licenseServer')
    }

    /**
     * Starts the stub on a free port (0) and points the client at it. It then runs prepare, for
     * example to write a licence id, and returns the message of whatever checkLicense throws, or
     * null if nothing is thrown. The server is stopped in every case.
     */
    private static String refusal(Closure prepare = {}) {
        def server = LicenseServerStub.start(0)
        System.setProperty('galnoTor.licenseServer', "http://localhost:${server.address.port}")
        prepare()
        try {
            // withCloseable closes the manager even when checkLicense throws.
            new LicenseManager().withCloseable { it.checkLicense() }
            return null
        }
        catch (Exception ex) {
            return ex.message
        }
        finally {
            server.stop(0)
        }
    }

    @Test
    void trialRefusedByServerThrowsAndCachesNothing() {
        String message = refusal()
        assert message == "License validation failed: No trial license for machine ${machineName} !"
        assert new LicenseLocalFile().loadFromCacheFile() == null
    }

    @Test
    void registeredLicenseRefusedByServerThrows() {
        // With L-42 in licenseId.txt, the request carries a licenseId, so the stub answers with
        // the refused-licence message instead of the trial one.
        String message = refusal { new File(home.newFolder('.galnoTor'), 'licenseId.txt').text = 'L-42' }
        assert message.startsWith('License validation failed: License L-42 refused')
        assert new LicenseLocalFile().loadFromCacheFile() == null
    }

    @Test(timeout = 10000L)
    void silentServerIsWaitedForThenLeft() {
        // The OS accepts a connection into a backlog of one, but nothing ever reads or replies, so
        // the request waits.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.loopbackAddress)
        System.setProperty('galnoTor.licenseServer', "http://localhost:${silent.localPort}")
        LicenseManager licenseManager = new LicenseManager()
        try {
            licenseManager.checkLicense()
            // checkLicense has already returned while the request thread is still waiting on the
            // silent server.
            assert licenseManager._thread.isAlive()
            // The test can only finish within its 10 second limit if close returns while that
            // thread waits.
            licenseManager.close()
        }
        finally {
            silent.close()
        }
    }

    @Test
    void expirationDateRules() {
        Closure expiration = { String email, String date ->
            LicenseManager.getExpirationDate([email: email, licenseData: [expirationDate: date]])
        }
        // The dates are compared as yyyy-MM-dd strings, so the time of day plays no part.
        String in30Days = (new Date() + 30).format('yyyy-MM-dd')
        String in365Days = (new Date() + 365).format('yyyy-MM-dd')
        assert expiration('user@company.example', '') == null
        assert expiration('johndoe@gmail.com', '2099-12-31') == null
        assert expiration('johndoe@gmail.com', in365Days).format('yyyy-MM-dd') == in365Days
        assert expiration('user@company.example', in30Days).format('yyyy-MM-dd') == in30Days
        assert expiration('user@company.example', in365Days) == null
    }
}
