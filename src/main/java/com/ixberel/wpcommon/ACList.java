/*
 * Ordered access-control list of AccessChecker rules with a fallback root action, where 2 grants
 * and 1 denies. getAction asks each rule in order, and the first nonzero answer wins. store and
 * load keep the rules in a text file at path, with one root line and then one line per rule, so
 * setPath must be called before either.
 */
package com.ixberel.wpcommon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.AccessChecker;

public class ACList extends Vector {

	// 2 = grant all, 1 = deny all
	public int rootAction = 2;

	public ACList() {
	}

	public void setRootAction(int rootAction) {
		this.rootAction = rootAction;
	}

	public int getRootAction() {
		return rootAction;
	}

	/**
	 * With no rules, or no rule deciding, the result is rootAction.
	 */
	public int getAction(String address, String host) {
		for (int i = 0; i < size(); i++) {
			AccessChecker checker = (AccessChecker) elementAt(i);
			int res = checker.checkAccess(address, host);
			// 0 means the item does not decide
			if (res != 0)
				return res;
		}
		return rootAction;
	}

	public String path;

	public void setPath(String p) {
		path = p;
	}

	public void addACItem(int grantedResult, String pattern, int mode) {
		AccessChecker ac = new AccessChecker();
		ac.grantedResult = grantedResult;
		ac.pattern = pattern;
		ac.mode = mode;
		addElement(ac);
	}

	public void store() {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(path));
			out.write(rootAction == 2 ? "GRANTALL" : "DENYALL");
			out.newLine();
			// Rules are written last first, and load inserts each rule it reads at index 0, which
			// restores the order: [A,B] is written B,A and reloads as [A,B].
			for (int i = size() - 1; i >= 0; i--) {
				AccessChecker ac = (AccessChecker) elementAt(i);
				out.write(ac.grantedResult == 2 ? "GRANT " : "DENY ");
				out.write(ac.pattern + " ");
				out.write(ac.mode == 0 ? "IPADDR" : ac.mode == 1 ? "NETMASK"
						: "HOSTNAME");
				out.newLine();
 			}
			out.close();
		} catch (Exception ex) {
		}
	}

	public void load() {
		// The list starts empty and granting all, so a missing or unreadable file leaves that
		// state, since errors are swallowed.
		removeAllElements();
		rootAction = 2;
		try {
			BufferedReader in = new BufferedReader(new FileReader(path));
			String line = in.readLine();
			rootAction = "GRANTALL".equals(line.trim().toUpperCase()) ? 2
					: 1;
			while ((line = in.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line, " \t");
				if (st.countTokens() < 3)
					continue; // a blank or short line holds no rule
				String action = st.nextToken().toUpperCase();
				// The pattern is upper-cased, so a stored lower-case hostname reloads in upper
				// case.
				String pattern = st.nextToken().toUpperCase();
				String modeName = st.nextToken().toUpperCase();
				AccessChecker ac = new AccessChecker();
				ac.grantedResult = "GRANT".equals(action) ? 2 : 1;
				ac.pattern = pattern;
				ac.mode = "IPADDR".equals(modeName) ? 0 : "NETMASK".equals(modeName) ? 1
						: 2;
				insertElementAt(ac, 0);
			}
			in.close();
		} catch (Exception e) {
		}
	}
}
