package quickgame.client.gui;

import quickgame.client.GameClient;

public final class ChoiceDialog extends DialogEvent {

	String[] labels;
	byte[] codes;
	int selected;

	public ChoiceDialog(String[] labels, boolean[] disabled, String title, byte[] codes, GameClient client) {
		this.labels = labels;
		this.codes = codes;
	}

	public final void setVisibleCount(int rows) {
	}

	public final int size() {
		return labels.length;
	}

	public final byte getSelectedCode() {
		return codes == null ? (byte) selected : codes[selected];
	}

	public final int getSelectedIndex() {
		return selected;
	}

	public final void setSelectedIndex(int index) {
		selected = index;
	}

	public final String getSelectedLabel() {
		return labels[selected];
	}

	public final String getLabel(int index) {
		return labels[index];
	}

	public final void setLabel(String label, int index) {
		labels[index] = label;
	}

	public final void setStyle(int style) {
	}
}
