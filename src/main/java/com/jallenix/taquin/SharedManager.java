/*
 * Declares SharedManager as an empty public class with no members.
 */
package com.jallenix.taquin;

public class SharedManager {

}
