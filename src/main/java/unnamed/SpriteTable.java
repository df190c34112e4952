/*
 * Loads two sprites into a static table on construction. spriteAt returns null for any index at or
 * past the count.
 */
package unnamed;

public class SpriteTable
{
    public static byte count;
    public static Sprite[] sprites;
    
    public SpriteTable () throws Exception
	{
		count = 2;
		sprites = new Sprite [count]; 
		sprites [0] = new Sprite ("/drzewo2.sprite", 100, null, null, false, false);
		sprites [1] = new Sprite ("/drzewo4.sprite", 100, null, null, false, false);
	}

    public static Sprite spriteAt (int index)
    {
        if (index < count)
        {
            return sprites [index];
        }

        return null;
    }
}
