/*
 * Holds the app's category catalogue as one embedded JSON string. It parses that string once, when
 * the class loads, into a static list of Category objects, and every query scans that list in
 * declaration order. The flat list mixes four channel entries, eleven parent categories and their
 * children, linked by each child's parent_id naming a parent's category_id. The builder methods
 * wrap matching Category objects in CategoryGridAdapter.Item values whose tag is the source
 * Category, so get_parents and getChildGroup can be paired to fill a two-level grid. getResourceId
 * turns an id into a drawable, trying a name built from parent and child ids before a default.
 */
package com.bravenix.otzhe.utils;

import android.content.Context;

import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.CategoryGridAdapter;
import com.bravenix.otzhe.adapter.CategoryGridAdapter.Item;
import com.bravenix.otzhe.model.Category;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Has only static members; callers use it through the class and never need an instance.
 */
public class CategoryUtils {

	/**
	 * Each object needs the keys isParent, parent_id, category_id, type and category_name, and
	 * entries must stay comma-separated with no comma after the last one, or parsing fails for the
	 * whole catalogue. Top-level entries (channels and parents) use parent_id "0". Each child
	 * group begins with an "all_" entry, and the order written here is the order every list built
	 * below is returned in. The "other" parent has no children, so its child list comes back
	 * empty.
	 */
	private static final String catJsonStr = "["
			//频道
			+"{\"isParent\": false, \"parent_id\": \"0\", \"category_id\": \"10\", \"type\": \"channel\", \"category_name\": \"9.9包邮\"},"
			+"{\"isParent\": false, \"parent_id\": \"0\", \"category_id\": \"20\", \"type\": \"channel\", \"category_name\": \"20封顶\"},"
			+"{\"isParent\": false, \"parent_id\": \"0\", \"category_id\": \"baokuan\", \"type\": \"channel\", \"category_name\": \"爆款\"},"
			+"{\"isParent\": false, \"parent_id\": \"0\", \"category_id\": \"ending\", \"type\": \"channel\", \"category_name\": \"限时特卖\"},"

			
			
			
			
			//父分类
			+"{\"isParent\": true, \"parent_id\": \"0\", \"category_id\": \"nv\", \"type\": \"cat\", \"category_name\": \"女装\"},"
			+"{\"isParent\": true, \"parent_id\": \"0\", \"category_id\": \"shoe_bag\", \"type\": \"cat\", \"category_name\": \"鞋包\"},"
			+"{\"isParent\": true, \"parent_id\": \"0\", \"category_id\": \"jewelry\", \"type\": \"cat\", \"category_name\": \"配饰\"},"
			+"{\"isParent\": true, \"parent_id\": \"0\", \"category_id\": \"beauty\", \"type\": \"cat\", \"category_name\": \"美妆\"},"
			+"{\"isParent\": true, \"parent_id\": \"0\", \"category_id\": \"house\", \"type\": \"cat\", \"category_name\": \"居家\"},"
			+"{\"isParent\": true, \"parent_id\": \"0\", \"category_id\": \"mother\", \"type\": \"cat\", \"category_name\": \"母婴\"},"
			+"{\"isParent\": true, \"parent_id\": \"0\", \"category_id\": \"man\", \"type\": \"cat\", \"category_name\": \"男士\"},"
			+"{\"isParent\": true, \"parent_id\": \"0\", \"category_id\": \"c3c\", \"type\": \"cat\", \"category_name\": \"电器\"},"
			+"{\"isParent\": true, \"parent_id\": \"0\", \"category_id\": \"car\", \"type\": \"cat\", \"category_name\": \"文体\"},"
			+"{\"isParent\": true, \"parent_id\": \"0\", \"category_id\": \"food\", \"type\": \"cat\", \"category_name\": \"美食\"},"
			+"{\"isParent\": true, \"parent_id\": \"0\", \"category_id\": \"other\", \"type\": \"cat\", \"category_name\": \"其他\"},"
			
			
			//女装
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"all_nv\", \"type\": \"cat\", \"category_name\": \"全部\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"cloth_dress\", \"type\": \"cat\", \"category_name\": \"连衣裙\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"skirts\", \"type\": \"cat\", \"category_name\": \"半身裙\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"dresses\", \"type\": \"cat\", \"category_name\": \"长裙\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"sun_cloth\", \"type\": \"cat\", \"category_name\": \"防晒衣\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"50000671\", \"type\": \"cat\", \"category_name\": \"T恤\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"sweaters\", \"type\": \"cat\", \"category_name\": \"针织衫\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"shirts\", \"type\": \"cat\", \"category_name\": \"衬衫\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"162116\", \"type\": \"cat\", \"category_name\": \"雪纺蕾丝\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"jeans\", \"type\": \"cat\", \"category_name\": \"牛仔裤\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"shorts\", \"type\": \"cat\", \"category_name\": \"短裤\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"leggings\", \"type\": \"cat\", \"category_name\": \"打底裤\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"underwear\", \"type\": \"cat\", \"category_name\": \"内衣\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"50006846\", \"type\": \"cat\", \"category_name\": \"丝袜\"},"
			+"{\"isParent\": false, \"parent_id\": \"nv\", \"category_id\": \"1624\", \"type\": \"cat\", \"category_name\": \"套装\"},"
			
			
			//鞋包
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"all_shoe\", \"type\": \"cat\", \"category_name\": \"全部\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"sandal\", \"type\": \"cat\", \"category_name\": \"凉鞋\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"50012033\", \"type\": \"cat\", \"category_name\": \"凉拖\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"shoes\", \"type\": \"cat\", \"category_name\": \"单鞋\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"high_heel\", \"type\": \"cat\", \"category_name\": \"高跟鞋\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"50012029\", \"type\": \"cat\", \"category_name\": \"运动鞋\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"hand_bag\", \"type\": \"cat\", \"category_name\": \"手提包\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"sl_bag\", \"type\": \"cat\", \"category_name\": \"单肩包\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"msn_bag\", \"type\": \"cat\", \"category_name\": \"斜挎包\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"backpack\", \"type\": \"cat\", \"category_name\": \"双肩包\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"purse\", \"type\": \"cat\", \"category_name\": \"钱包\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"handbag\", \"type\": \"cat\", \"category_name\": \"手拿包\"},"
			+"{\"isParent\": false, \"parent_id\": \"shoe_bag\", \"category_id\": \"50012019\", \"type\": \"cat\", \"category_name\": \"旅行箱\"},"
			
			//配饰
			+"{\"isParent\": false, \"parent_id\": \"jewelry\", \"category_id\": \"all_jewelry\", \"type\": \"cat\", \"category_name\": \"全部\"},"
			+"{\"isParent\": false, \"parent_id\": \"jewelry\", \"category_id\": \"sunglas\", \"type\": \"cat\", \"category_name\": \"墨镜\"},"
			+"{\"isParent\": false, \"parent_id\": \"jewelry\", \"category_id\": \"hat\", \"type\": \"cat\", \"category_name\": \"帽子\"},"
			+"{\"isParent\": false, \"parent_id\": \"jewelry\", \"category_id\": \"50010099\", \"type\": \"cat\", \"category_name\": \"遮阳伞\"},"
			+"{\"isParent\": false, \"parent_id\": \"jewelry\", \"category_id\": \"necklace\", \"type\": \"cat\", \"category_name\": \"项链\"},"
			+"{\"isParent\": false, \"parent_id\": \"jewelry\", \"category_id\": \"earring\", \"type\": \"cat\", \"category_name\": \"耳饰\"},"
			+"{\"isParent\": false, \"parent_id\": \"jewelry\", \"category_id\": \"50007003\", \"type\": \"cat\", \"category_name\": \"围巾丝巾\"},"
			+"{\"isParent\": false, \"parent_id\": \"jewelry\", \"category_id\": \"watch\", \"type\": \"cat\", \"category_name\": \"手表\"},"
			+"{\"isParent\": false, \"parent_id\": \"jewelry\", \"category_id\": \"bracelet\", \"type\": \"cat\", \"category_name\": \"手链\"},"
			+"{\"isParent\": false, \"parent_id\": \"jewelry\", \"category_id\": \"accessory\", \"type\": \"cat\", \"category_name\": \"发饰\"},"
			+"{\"isParent\": false, \"parent_id\": \"jewelry\", \"category_id\": \"50009032\", \"type\": \"cat\", \"category_name\": \"腰带腰链\"},"
			
			
			//美妆
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"all_beauty\", \"type\": \"cat\", \"category_name\": \"全部\"},"
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"clean\", \"type\": \"cat\", \"category_name\": \"洁面\"},"
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"toning\", \"type\": \"cat\", \"category_name\": \"爽肤\"},"
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"skin_care\", \"type\": \"cat\", \"category_name\": \"护肤\"},"
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"makeup\", \"type\": \"cat\", \"category_name\": \"彩妆\"},"
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"mask\", \"type\": \"cat\", \"category_name\": \"面膜\"},"
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"whiten\", \"type\": \"cat\", \"category_name\": \"美白\"},"
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"cleaning\", \"type\": \"cat\", \"category_name\": \"卸妆\"},"
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"lipstick\", \"type\": \"cat\", \"category_name\": \"口红\"},"
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"eye_cream\", \"type\": \"cat\", \"category_name\": \"眼霜\"},"
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"perfume\", \"type\": \"cat\", \"category_name\": \"香水\"},"
			+"{\"isParent\": false, \"parent_id\": \"beauty\", \"category_id\": \"oil\", \"type\": \"cat\", \"category_name\": \"精油\"},"
			
			//居家
			+"{\"isParent\": false, \"parent_id\": \"house\", \"category_id\": \"all_house\", \"type\": \"cat\", \"category_name\": \"全部\"},"
			+"{\"isParent\": false, \"parent_id\": \"house\", \"category_id\": \"50008163\", \"type\": \"cat\", \"category_name\": \"床品布艺\"},"
			+"{\"isParent\": false, \"parent_id\": \"house\", \"category_id\": \"50016349\", \"type\": \"cat\", \"category_name\": \"厨房餐具\"},"
			+"{\"isParent\": false, \"parent_id\": \"house\", \"category_id\": \"50020808\", \"type\": \"cat\", \"category_name\": \"家居摆设\"},"
			+"{\"isParent\": false, \"parent_id\": \"house\", \"category_id\": \"50016348\", \"type\": \"cat\", \"category_name\": \"日用百货\"},"
			+"{\"isParent\": false, \"parent_id\": \"house\", \"category_id\": \"50025705\", \"type\": \"cat\", \"category_name\": \"清洁洗护\"},"
			+"{\"isParent\": false, \"parent_id\": \"house\", \"category_id\": \"29\", \"type\": \"cat\", \"category_name\": \"宠物用品\"},"

			//母婴
			+"{\"isParent\": false, \"parent_id\": \"mother\", \"category_id\": \"all_mother\", \"type\": \"cat\", \"category_name\": \"全部\"},"
			+"{\"isParent\": false, \"parent_id\": \"mother\", \"category_id\": \"50018808\", \"type\": \"cat\", \"category_name\": \"婴儿食品\"},"
			+"{\"isParent\": false, \"parent_id\": \"mother\", \"category_id\": \"50014812\", \"type\": \"cat\", \"category_name\": \"婴儿用品\"},"
			+"{\"isParent\": false, \"parent_id\": \"mother\", \"category_id\": \"50008876\", \"type\": \"cat\", \"category_name\": \"早教\"},"
			+"{\"isParent\": false, \"parent_id\": \"mother\", \"category_id\": \"50022517\", \"type\": \"cat\", \"category_name\": \"孕妈\"},"
			+"{\"isParent\": false, \"parent_id\": \"mother\", \"category_id\": \"50008165\", \"type\": \"cat\", \"category_name\": \"童装童鞋\"},"
			+"{\"isParent\": false, \"parent_id\": \"mother\", \"category_id\": \"play\", \"type\": \"cat\", \"category_name\": \"玩具\"},"
			
			
			//男士
			+"{\"isParent\": false, \"parent_id\": \"man\", \"category_id\": \"all_man\", \"type\": \"cat\", \"category_name\": \"全部\"},"
			+"{\"isParent\": false, \"parent_id\": \"man\", \"category_id\": \"shirt\", \"type\": \"cat\", \"category_name\": \"男士衬衫\"},"
			+"{\"isParent\": false, \"parent_id\": \"man\", \"category_id\": \"t_shirt\", \"type\": \"cat\", \"category_name\": \"男士T恤\"},"
			+"{\"isParent\": false, \"parent_id\": \"man\", \"category_id\": \"jacket\", \"type\": \"cat\", \"category_name\": \"男士外套\"},"
			+"{\"isParent\": false, \"parent_id\": \"man\", \"category_id\": \"trouser\", \"type\": \"cat\", \"category_name\": \"男裤\"},"
			+"{\"isParent\": false, \"parent_id\": \"man\", \"category_id\": \"shoe\", \"type\": \"cat\", \"category_name\": \"男鞋\"},"
			+"{\"isParent\": false, \"parent_id\": \"man\", \"category_id\": \"bag\", \"type\": \"cat\", \"category_name\": \"男包\"},"
			+"{\"isParent\": false, \"parent_id\": \"man\", \"category_id\": \"50011988\", \"type\": \"cat\", \"category_name\": \"男士护理\"},"
			+"{\"isParent\": false, \"parent_id\": \"man\", \"category_id\": \"belt\", \"type\": \"cat\", \"category_name\": \"腰带\"},"

			//电器
			+"{\"isParent\": false, \"parent_id\": \"c3c\", \"category_id\": \"all_c3c\", \"type\": \"cat\", \"category_name\": \"全部\"},"
			+"{\"isParent\": false, \"parent_id\": \"c3c\", \"category_id\": \"50008090\", \"type\": \"cat\", \"category_name\": \"数码配件\"},"
			+"{\"isParent\": false, \"parent_id\": \"c3c\", \"category_id\": \"50012100\", \"type\": \"cat\", \"category_name\": \"生活电器\"},"
			+"{\"isParent\": false, \"parent_id\": \"c3c\", \"category_id\": \"50012082\", \"type\": \"cat\", \"category_name\": \"厨房电器\"},"
			+"{\"isParent\": false, \"parent_id\": \"c3c\", \"category_id\": \"50011972\", \"type\": \"cat\", \"category_name\": \"影音视听\"},"
			

			//文体
			+"{\"isParent\": false, \"parent_id\": \"car\", \"category_id\": \"all_car\", \"type\": \"cat\", \"category_name\": \"全部\"},"
			+"{\"isParent\": false, \"parent_id\": \"car\", \"category_id\": \"50013886\", \"type\": \"cat\", \"category_name\": \"户外\"},"
			+"{\"isParent\": false, \"parent_id\": \"car\", \"category_id\": \"50010728\", \"type\": \"cat\", \"category_name\": \"运动健身\"},"
			+"{\"isParent\": false, \"parent_id\": \"car\", \"category_id\": \"26\", \"type\": \"cat\", \"category_name\": \"汽车用品\"},"
			
			//美食
			+"{\"isParent\": false, \"parent_id\": \"food\", \"category_id\": \"all_food\", \"type\": \"cat\", \"category_name\": \"全部\"},"
			+"{\"isParent\": false, \"parent_id\": \"food\", \"category_id\": \"50008613\", \"type\": \"cat\", \"category_name\": \"肉干\"},"
			+"{\"isParent\": false, \"parent_id\": \"food\", \"category_id\": \"50002766\", \"type\": \"cat\", \"category_name\": \"零食坚果\"},"
			+"{\"isParent\": false, \"parent_id\": \"food\", \"category_id\": \"50026316\", \"type\": \"cat\", \"category_name\": \"茶酒冲饮\"},"
			+"{\"isParent\": false, \"parent_id\": \"food\", \"category_id\": \"50016422\", \"type\": \"cat\", \"category_name\": \"粮油干货\"},"
			+"{\"isParent\": false, \"parent_id\": \"food\", \"category_id\": \"50010550\", \"type\": \"cat\", \"category_name\": \"下午茶\"}"

			
			+"]";

	
	
	/**
	 * Built once during class initialization and shared by every method below. catJsonStr is
	 * declared above, so it is already set when createCats reads it.
	 */
	private static final ArrayList<Category> cats = createCats();
	/**
	 * Parses the JSON array and creates one Category per element, keeping the array order.
	 */
	private static ArrayList<Category> createCats(){
		ArrayList<Category> result;
		try {
			JSONArray catArray = new JSONArray(catJsonStr);
			result = new ArrayList<Category>();
			// Index-based access is used because JSONArray is not iterable in the for-each form.
			for (int i = 0; i < catArray.length(); i++) {
				result.add( new Category( catArray.getJSONObject(i) ) );
			} 
		} catch (JSONException e) {
			// On any parse failure the list becomes null rather than partially filled, so every
			// later method that calls cats.size() would throw NullPointerException.
			result = null;
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns one item per entry whose type is "channel". With the current catalogue that is the
	 * four top-level channels, "10", "20", "baokuan" and "ending", in that order.
	 */
	public static ArrayList<CategoryGridAdapter.Item> get_search_channels(){
		ArrayList<CategoryGridAdapter.Item> categories = new ArrayList<CategoryGridAdapter.Item>();
		for (int i = 0; i < cats.size(); i++) {
			Category cat = cats.get(i);
			// Compares type with equals on the stored value, so a Category with a null type would
			// throw here.
			if(cat.getType().equals("channel")){
				Item item = new Item();
				item.setName(cat.getName());
				item.setId(cat.getCid());
				item.setTag(cat);
				categories.add(item);
			}
		}
		return categories;
	}
	
	public static ArrayList<CategoryGridAdapter.Item> get_quick_search(){
		ArrayList<CategoryGridAdapter.Item> categories = new ArrayList<CategoryGridAdapter.Item>();
		// The two price channels go first, then the parents. getItemByCid throws if either id is
		// missing from the catalogue, so these ids must stay in catJsonStr.
		categories.add(getItemByCid("10"));
		categories.add(getItemByCid("20"));
		// The channels above are not parents, so nothing is added twice. The result currently
		// holds 2 + 11 = 13 items.
		for (int i = 0; i < cats.size(); i++) {
			Category cat = cats.get(i);
			if(cat.isParent()){			
				Item item = new Item();
				item.setName(cat.getName());
				item.setId(cat.getCid());
				item.setTag(cat);
				categories.add(item);
			}
		}
		
		return categories;
		
	}

	/**
	 * Same loop as the second half of get_quick_search, without the leading channels: it yields
	 * the eleven parent categories in catalogue order.
	 */
	public static ArrayList<CategoryGridAdapter.Item> get_parents(){
		ArrayList<CategoryGridAdapter.Item> categories = new ArrayList<CategoryGridAdapter.Item>();
		for (int i = 0; i < cats.size(); i++) {
			Category cat = cats.get(i);
			if(cat.isParent()){			
				Item item = new Item();
				item.setName(cat.getName());
				item.setId(cat.getCid());
				item.setTag(cat);
				categories.add(item);
			}
		} 
		return categories;
	}
	

	/**
	 * Produces one child list per input item, at the same index, so position i of the result
	 * belongs to parents.get(i). An expandable or grouped grid can rely on that pairing.
	 */
	public static ArrayList<ArrayList<Item>> getChildGroup(ArrayList<Item> parents){
		ArrayList<ArrayList<Item>> childList = new ArrayList<ArrayList<Item>>();
		
		for (Item item : parents) {
			// The tag must be a Category. An item from createRootCat has a null tag and would
			// throw on isParent below, so such items must be kept out of the input.
			Category cat = item.getTag();
			ArrayList<Item> childs = new ArrayList<CategoryGridAdapter.Item>();
			// Non-parent items, such as channels, keep the empty list created above so the index
			// pairing is not broken.
			if(cat.isParent()){				
				childs = get_children_cats( cat.getCid() );
			}
			childList.add(childs);
		}		
		return childList;
	}
	
	/**
	 * Matches parent_id exactly. For example, "nv" yields 15 items starting with "all_nv", and
	 * "other" yields an empty list. Passing "0" returns every top-level entry, channels and
	 * parents together.
	 */
	public static ArrayList<CategoryGridAdapter.Item> get_children_cats(String parent_id){
		ArrayList<CategoryGridAdapter.Item> categories = new ArrayList<CategoryGridAdapter.Item>();
		for (int i = 0; i < cats.size(); i++) {
			Category cat = cats.get(i);
			// getParentId is the receiver of equals, so a null parent_id argument simply matches
			// nothing rather than throwing.
			if(cat.getParentId().equals(parent_id)){
				Item item = new Item();
				item.setName(cat.getName());
				item.setId(cat.getCid());
				item.setTag(cat);
				categories.add(item);				
			}
		}

		return categories;
	}
	
	
	/**
	 * Linear scan that returns the first Category whose category_id equals the argument, or null
	 * when none matches. Callers such as getItemByCid do not check for that null.
	 */
	public static Category getCategoryById(String categoryId){
		for (int i = 0; i < cats.size(); i++) {
			Category cat = cats.get(i);
			if(cat.getCid().equals(categoryId)){								
				return cat;
			}
		}
		return null;
	}
	
	/**
	 * Same result as get_search_channels, under the name other callers use for the index screen.
	 */
	public static ArrayList<Item> getIndexCats(){
		return get_search_channels();
	}
	/**
	 * Wraps a single Category the same way the list builders do. An unknown cid makes
	 * getCategoryById return null, and the getName call then throws NullPointerException.
	 */
	public static Item getItemByCid(String cid){
		Category cat = getCategoryById(cid);
		Item item = new Item();
		item.setName(cat.getName());
		item.setId(cat.getCid());
		item.setTag(cat);
		return item;
	}
	
	/**
	 * Sentinel item with id "more" and no Category tag. It is not in cats, so
	 * getCategoryById("more") returns null, and getResourceId keeps the default drawable for it.
	 */
	public static Item createRootCat(){
		Item item = new Item();
		item.setName("再挑挑");
		item.setId("more");
		item.setTag(null);
		return item;
	}
	
	/**
	 * The four channel ids map to fixed drawables; everything else starts from category_demo. A
	 * null categoryId throws at the first equals, since the argument is the receiver.
	 */
	public static int getResourceId(String categoryId,Context context){
		int id = R.drawable.category_demo;
		if(categoryId.equals("baokuan")){
			id = R.drawable.cl_hot;
		}else if(categoryId.equals("ending")){
			id = R.drawable.cl_end;
		}else if(categoryId.equals("10")){
			id = R.drawable.cl_10max;
		}else if(categoryId.equals("20")){
			id = R.drawable.cl_20max;
		}else{
			Category cat = CategoryUtils.getCategoryById(categoryId);
			// unknown ids (e.g. "more") keep the default drawable
			if(cat != null && !cat.isParent()){
				// The drawable name is the parent id, an underscore and the child id. For example,
				// child "jeans" under "nv" looks up "nv_jeans", and child "29" under "house" looks
				// up "house_29".
				String resourceName = cat.getParentId() + "_" + categoryId;
				// getIdentifier searches this app's package for a drawable of that name and
				// returns 0 when it finds none.
				id = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
				// A 0 result means no such drawable exists, so the default is restored instead of
				// returning an invalid resource id.
				if(id == 0 ){
					id = R.drawable.category_demo;
				}
			}
		}
		return id;
	}
	
}
