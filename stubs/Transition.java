/**
 * Stand-in for the host's SMS billing service, which cannot be reached here. Every request is
 * answered unpaid (skipped); only a test's own call to answerPaid makes the next requests paid.
 */
public final class Transition {
	private static boolean paidAnswer;
	private static boolean finished;
	private static boolean skipped;

	public static void answerPaid(boolean paid) {
		paidAnswer = paid;
	}

	/**
	 * Sends one billing request; its answer is read with isFinished and isSkipped.
	 */
	public static void request() {
		finished = paidAnswer;
		skipped = !paidAnswer;
	}

	public static boolean isFinished() {
		return finished;
	}

	public static boolean isSkipped() {
		return skipped;
	}
}
