/*
 * Empty class with no fields or methods, so its instances carry no data.
 */
package com.dg.newmeet.im.message;

public class VideoCalledBean{
}
