/*
 * Fixed set of colour categories, each built with a name string that getName returns unchanged,
 * implementing IColorCategory.
 */
package game.graphics;

public enum ColorCategory implements IColorCategory {

	PRIMARY_COLOR("barva-hlavní"),
	SECONDARY_COLOR("barva-vedlejší"),
	TERTIARY_COLOR("barva-oči"),
	BORDER_WHITE("obrys-bílý"),
	INSIDE_BLACK("kresba-černá"),
	SKELET("skelet"),
	LEGS("nohy"),
	REFLEXION("odlesk");

	private final String name;

	private ColorCategory(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	
}
