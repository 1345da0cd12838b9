/*
 * A tag with a category, a name, an image and a resource count.
 */
package com.sellelix.snapemoji.data;

public class MyFeatureResourceTag extends TYResourceIdentity {


    public String  catagory;
    public String  tagName;
    public String  imageUrl;
    public int resCount;

    /**
     * Equality here uses tagName, not resId. A null tagName on this side makes every comparison
     * false.
     */
    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof MyFeatureResourceTag) {

            return this.tagName == null ? false : this.tagName.equals(((MyFeatureResourceTag) o).tagName);
        }
        return false;
    }
}
