// Stand-in for the publisher SDK's notification: what NSNotificationCenter hands to an observer.
package com.bigfishgames.bfglib;

public class NSNotification
{
}
