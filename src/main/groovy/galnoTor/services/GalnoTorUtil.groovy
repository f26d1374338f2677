/*
 * Holds one static logger, named galnoTor.services, shared through the class.
 */
package galnoTor.services

import java.util.logging.Logger

class GalnoTorUtil {
    static final Logger logger = Logger.getLogger('galnoTor.services')
}
