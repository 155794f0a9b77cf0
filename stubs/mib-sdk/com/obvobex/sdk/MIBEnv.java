/* Stand-in for the MIB SDK, which no registry serves: the environments that init takes. */
package com.obvobex.sdk;

public class MIBEnv {

    public enum MIBEnvironment { prod, integ, dev, demo, preprod, test, mib_internal, undefined }
}
