/*
 * Declares an empty class in the services package, with no fields or methods.
 */
package ma.snrt.live.services;

public class MyPushService {
}
