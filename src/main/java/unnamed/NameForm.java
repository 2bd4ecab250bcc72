package unnamed;

/**
 * Holds the canvas whose role-name form NameEntryCommand works on.
 */
final class NameForm {
	private final MainCanvas canvas;

	NameForm(MainCanvas canvas) {
		this.canvas = canvas;
	}

	static MainCanvas getCanvas(NameForm form) {
		return form.canvas;
	}
}
