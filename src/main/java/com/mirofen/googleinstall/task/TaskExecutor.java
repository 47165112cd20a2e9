/*
 * Runs a queue of tasks in order on an AsyncTask background thread and reports the outcome to a
 * listener. addTask builds the queue before execute is called. doInBackground stops at the first
 * task that throws and returns that throwable, and onPostExecute passes it, or null when every
 * task finished, to onFinished.
 */
package com.mirofen.googleinstall.task;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

public class TaskExecutor extends AsyncTask<Integer, Integer, Throwable>
{
    
    public interface ExecutorListener
    {
        void onStarted();
        
        void onFinished(Throwable throwable);
    }
    
    /** 任务 */
    private List<BaseTask> tasks;
    
    private ExecutorListener installListener;
    
    /** 是否执行过 */
    private boolean isExecuted = false;
    
    public TaskExecutor(ExecutorListener installListener)
    {
        this.installListener = installListener;
    }
    
    @Override
    protected void onPreExecute()
    {
        if (installListener != null)
        {
            installListener.onStarted();
        }
    }
    
    @Override
    protected Throwable doInBackground(Integer... params)
    {
        // With no tasks, a Throwable with a message is returned instead of null, so the listener
        // treats it as a failure.
        if (tasks  == null || tasks.isEmpty())
        {
            return new Throwable("没有任务可以执行");
        }
        
        // Tasks run in insertion order; once one throws, the rest are skipped.
        for (BaseTask task : tasks)
        {
            try
            {
                task.onExecute();
                isExecuted = true;
            }
            catch (Throwable e)
            {
                return e;
            }
        }
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Throwable result)
    {
        if (installListener != null)
        {
            installListener.onFinished(result);
        }
    }
    
    /**
     * Null tasks are ignored, and the list is created on the first add; returning this allows
     * chained calls.
     */
    public synchronized TaskExecutor addTask(BaseTask task)
    {
        if (task != null)
        {
            if (tasks == null)
            {
                tasks = new LinkedList<BaseTask>();
            }
            
            tasks.add(task);
        }
        
        return this;
    }
    
    /**
     * Thrown by tasks for failures whose message is meant for the user; tasks rethrow it
     * unchanged.
     */
    public static class ExecuteException extends Exception
    {
        public ExecuteException()
        {
            super();
        }
        
        public ExecuteException(String detailMessage)
        {
            super(detailMessage);
        }
    }
}
