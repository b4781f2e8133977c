/*
 * Stand-in for the IBM Java collector framework's host: does its part from the
 * command line. args[0] is a collector's class name, then NAME=VALUE pairs (a
 * name may come more than once). Loads and creates the collector, hands it the
 * values, calls executeV2() and prints each returned Message. Not IBM's code.
 */
package com.ibm.jac;

public class CollectorRunner {
	public static void main(String[] args) throws Exception {
		CollectorV2 collector = (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			collector.addParameterValue(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Message[] messages = collector.executeV2();
		for (int i = 0; i < messages.length; i++) {
			System.out.println(messages[i]);
		}
	}
}
