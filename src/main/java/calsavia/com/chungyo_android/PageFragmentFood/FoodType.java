/*
 * Food categories, each carrying the numeric code FoodFragment passes to GetFoodInfoAsync.
 */
package calsavia.com.chungyo_android.PageFragmentFood;

public enum FoodType
{
	RESTAURANT(1),
	COFFEE(2),
	FOOD_COURT(3),
	VEGAN(4);

	private int value;

	FoodType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}
}
