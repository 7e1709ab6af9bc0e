/*
 * A salon list, initially empty, with its sort button label and location type.
 */
package jp.co.solnevan.android.apps.nailap.model;

import java.util.ArrayList;
import java.util.List;

public class SalonListData {
	public String 		   mSortButtonName;
	public String 		   mLocationType;
	public List<Salon>     mSalonList = new ArrayList<Salon>();
}
