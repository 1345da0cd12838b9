/*
 * Holds an int width and height.
 */
package com.sellelix.snapemoji.data;

public class MySize {
    public int height;
    public int width;

    public MySize(){

    }

    /**
     * Takes width first, so MySize(300, 200) is 300 wide and 200 high.
     */
    public MySize(int width,int height){
       this.height = height;
        this.width = width;
    }
}
