/*
 * App update response: the latest version string and the archive URL downloaded when it differs.
 */
package com.galtetix.BusinessEntity;

public class BEAPPInfo extends BEBase {
    public String Version;
    public String Url;
}
