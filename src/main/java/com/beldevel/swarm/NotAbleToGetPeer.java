/*
 * Checked exception with one nested subtype, WrongState; neither adds fields or constructors.
 */
package com.beldevel.swarm;

class NotAbleToGetPeer extends Exception {
    static class WrongState extends NotAbleToGetPeer {
    }
}
