/*
 * Holds a named city with an id and a parent id; CityNameFact maps a list of cities to their
 * names, in the same order.
 */
package bririrel.blogspot.com.tv;

import java.util.ArrayList;
import java.util.List;

public class City {
	public City(String n, Integer i, int parent){
		name=n;
		id=i;
		parentid=parent;
	}
	public String name;
	public Integer id;
	public int parentid;
	public static List<String> CityNameFact(List<City> c){
		List<String> res=new ArrayList<String>();
		for (int i=0,cnt=c.size();i<cnt;i++){
			res.add(c.get(i).name);
		}
		return res;
	}
}
