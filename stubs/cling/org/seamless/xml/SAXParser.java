// Stand-in for the seamless utility library (org.seamless) used by Cling, written for this project.
package org.seamless.xml;

/** Base of the app's XML readers and writers; they bring their own parsing, so it adds nothing. */
public class SAXParser {
}
