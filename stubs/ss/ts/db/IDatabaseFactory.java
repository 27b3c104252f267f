// Stand-in for the service manager's database factory, which it binds to a plug-in.
package ss.ts.db;

public interface IDatabaseFactory {
	public IDatabase create();
}
