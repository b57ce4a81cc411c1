/*
 * Image resource with exactly the fields of BEResource, distinguished only by its type.
 */
package com.galtetix.BusinessEntity.sub;

public class BEImage extends BEResource{
}
