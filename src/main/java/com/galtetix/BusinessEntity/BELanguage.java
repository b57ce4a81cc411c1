/*
 * Language response: an untyped Language payload plus a numeric Version, with the inherited Error
 * code.
 */
package com.galtetix.BusinessEntity;

public class BELanguage extends BEBase {
    public Object Language;
    public long Version;
}
