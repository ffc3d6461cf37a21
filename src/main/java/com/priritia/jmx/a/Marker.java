/*
 * Has no methods, so any class can implement it without adding code.
 */
package com.priritia.jmx.a;

public interface Marker
{
    //Marker是一个空接口
}
