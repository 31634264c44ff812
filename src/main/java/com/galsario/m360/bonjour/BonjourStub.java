/*
 * Declares an empty package-private class that has no fields and no behavior.
 */
package com.galsario.m360.bonjour;

class BonjourStub {
}
